package tv.sylatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.sylatro.CameraPictureTest.INSIDE;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.Test;

import dtvserver.DtvServer;
import unnamed.Screen;

/**
 * Saving a picture: overlay item 4 (or "сохранить" in the picture player) opens the folder browser on the file-system
 * roots; FIRE enters a folder, "вверх" goes up, "сохранить" writes the picture there as
 * {@code <id>_<date>.<jpg|png>} (format from record 11) and keeps the folder in record 25 for next time.
 * MicroEmulator keeps its roots c/ and e/ under user.home/.microemulator/filesystem; user.home is a fresh
 * folder under target/.
 */
public class SavePictureTest {
    File photos;

    @Test
    public void savesPicturesIntoTheChosenFolder() throws Exception {
        File home = Files.createTempDirectory(Paths.get("target"), "home").toFile().getAbsoluteFile();
        photos = new File(home, ".microemulator/filesystem/c/photos");
        assertTrue(photos.mkdirs() && new File(home, ".microemulator/filesystem/e").mkdirs());
        Phone.startAtGrid("user.home", home.getPath());
        Phone.openTile('1', "Тверская, 1");
        Phone.key(Phone.FIRE);
        CameraPictureTest.showsPicture(INSIDE, 1);
        Phone.overlay(4, null);
        folder("c/", "e/");
        Phone.key(Phone.FIRE);
        folder("photos/");
        Phone.key(Phone.FIRE);
        folder();
        Phone.overlay(0, "вверх\nсохранить\n");
        folder("photos/");
        assertEquals("photos/", Screen.display.menu.getItemText(Screen.display.menu.selected));
        Phone.key(Phone.FIRE);
        folder();
        Phone.overlay(1, null);
        String jpg = saved(INSIDE, 2, "cam1", ".jpg", "camId frm hsz vsz", "cam1 0 320 640");
        CameraPictureTest.showsPicture(INSIDE, 1);
        assertEquals("/c/photos/", Phone.record(25));
        assertTrue("record 21 keeps the update time", Phone.record(21).matches("\\d+"));

        // the player's "сохранить" hands the page the save event; the browser opens in the kept folder
        Phone.setRecord(11, new byte[] {1});
        int banners = Phone.count("Banner.php");
        Phone.key('3');
        PicturePlayerTest.tiles(4);
        Phone.overlay(2, "увеличить (3)\nуменьшить (1)\nсохранить\n");
        folder(jpg);
        Phone.pause(500);
        assertEquals("no tile asked for as the player is left", 4, Phone.count(PicturePlayerTest.TILE));
        // the page's image chain, restarted by its onShow, must end first: a late image reply would be saved
        Phone.waitFor(() -> Phone.count("Banner.php") > banners && CameraPictureTest.idle());
        Phone.overlay(1, null);
        String png = saved(INSIDE, 3, "cam1", ".png", "frm hsz vsz", "1 320 640");

        // an outside camera's and a channel's picture are fetched from their own scripts
        Phone.key(Phone.HASH);
        Phone.select("Улица 7");
        Phone.key(Phone.FIRE);
        CameraPictureTest.showsPicture("GetImageFromOutsideCamera.php", 1);
        Phone.overlay(4, null);
        folder(jpg, png);
        Phone.overlay(1, null);
        String out = saved("GetImageFromOutsideCamera.php", 2, "7007", ".png", "camId RealId hsz vsz", "out7 7007 320 640");
        Phone.key(Phone.HASH);
        Phone.key(Phone.STAR);
        Phone.openTile('2', "Новости");
        Phone.key(Phone.FIRE);
        CameraPictureTest.showsPicture("MobileChannel.php", 1);
        Phone.overlay(4, null);
        folder(jpg, png, out);
        Phone.overlay(1, null);
        saved("MobileChannel.php", 2, "ch1", ".png", "ChannelId hsz vsz", "ch1 320 640");
    }

    /** Waits for the folder browser to list these entries (in the file system's order). */
    static void folder(final String... entries) {
        Phone.waitFor(() -> {
            for (String entry : entries) {
                if (Phone.menuText().indexOf(entry + "\n") < 0) {
                    return false;
                }
            }
            return Screen.display.menu != null && Screen.display.menu.itemCount == entries.length;
        });
    }

    /**
     * Waits for the n-th request to script (its parameters checked) and for the file it gave; checks the file's
     * name (today's date) and bytes.
     */
    String saved(String script, int n, final String id, final String extension, String names, String values) throws Exception {
        Phone.waitFor(() -> Phone.count(script) >= n);
        DtvServer.Request r = Phone.requests(script).get(n - 1);
        assertEquals(values, Phone.params(r, names));
        final File[] file = new File[1];
        Phone.waitFor(() -> {
            for (File f : photos.listFiles()) {
                file[0] = f.getName().startsWith(id + "_") && f.getName().endsWith(extension) ? f : file[0];
            }
            return file[0] != null;
        });
        Phone.pause(300);
        Calendar now = Calendar.getInstance();
        String date = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + "_";
        assertTrue(file[0].getName(), file[0].getName().matches(id + "_" + date + "\\d+-\\d+\\" + extension));
        assertArrayEquals(r.replyBody, Files.readAllBytes(file[0].toPath()));
        return file[0].getName();
    }
}
