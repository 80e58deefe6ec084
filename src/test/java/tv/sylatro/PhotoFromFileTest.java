package tv.sylatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import dtvserver.DtvServer;

/** A photo from a file (FileConnection, folder browser) attached to the form of page 1005, then sent with it. */
public class PhotoFromFileTest {
    @Test
    public void attachesAFileAndTheFormSendsItsId() throws Exception {
        // MicroEmulator's file system roots are folders of user.home/.microemulator/filesystem
        File home = Files.createTempDirectory("home").toFile();
        File folder = new File(home, ".microemulator/filesystem/c/photos");
        folder.mkdirs();
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 0, 1, 2, (byte) 0xff, (byte) 0xd9};
        Files.write(new File(folder, "photo.jpg").toPath(), photo);
        Phone.startAtGrid("user.home", home.getPath());
        Phone.openTile('5', "Прикрепить фото");
        String form = Phone.menuText();

        // a cancelled file choice leaves the form as it was
        Phone.choose("Прикрепить фото");
        Phone.choose("из файла");
        Phone.waitMenu("c/\n");
        Phone.choose("c/");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitMenu(form);

        // the browser opens in the folder left last; "поменять" goes back to the chosen file's folder
        Phone.choose("Прикрепить фото");
        Phone.choose("из файла");
        Phone.waitMenu("photos/\n");
        Phone.choose("photos/");
        Phone.choose("photo.jpg");
        Phone.choose("поменять");
        Phone.waitMenu("photo.jpg\n");
        Phone.choose("photo.jpg");
        Phone.choose("прикрепить");
        DtvServer.Request upload = Phone.request("FileUploader.php");
        assertEquals("photo.jpg", upload.params.get("userfile"));
        for (File fd : new File("/proc/self/fd").listFiles()) { // the upload closed the file it read
            assertFalse(fd.getCanonicalPath().endsWith("photo.jpg"));
        }
        Phone.waitText("Фотография прикреплена");
        Phone.choose("Отправить");
        String id = Phone.request("DoActionOnPage.php").params.get("photo");
        assertEquals(new String(upload.replyBody, "UTF-8"), id);
        assertArrayEquals(photo, Phone.server.upload(id));
        Phone.waitText("Получено");
        // the folder went to record 25, record 21 keeps the last update time
        assertTrue(Phone.record(21).matches("\\d+"));
    }
}
