package tv.sylatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import dtvserver.DtvServer;
import unnamed.ListMenu;
import unnamed.Screen;

/** A snapshot from the phone camera (camera stand-in) attached to the form of page 1005, then sent with it. */
public class PhotoFromCameraTest {
    @Test
    public void takesASnapshotAndUploadsIt() throws Exception {
        Phone.startAtGrid("supports.video.capture", "true",
                "video.snapshot.encodings", "encoding=jpeg&width=320&height=240 encoding=png");
        Phone.openTile('5', "Прикрепить фото");
        String form = Phone.menuText();

        // a cancelled viewfinder releases the camera and leaves the form as it was
        Phone.choose("Прикрепить фото");
        Phone.choose("с камеры");
        Player camera = camera();
        assertEquals(Player.STARTED, camera.getState());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitMenu(form);
        assertEquals(Player.CLOSED, camera.getState());

        Phone.choose("Прикрепить фото");
        Phone.choose("с камеры");
        camera = camera();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitText("отправить");
        assertEquals(Player.CLOSED, camera.getState());
        // the 320x240 snapshot is shown scaled to the list width
        ListMenu preview = Screen.display.menu;
        Image shown = ((Image[]) Phone.field(preview, "images"))[0];
        assertEquals(preview.getTextWidth(), shown.getWidth());
        assertEquals(shown.getWidth() * 240 / 320, shown.getHeight());
        Phone.choose("отправить");
        DtvServer.Request upload = Phone.request("FileUploader.php");
        assertEquals("photo.bin", upload.params.get("userfile"));
        byte[] snapshot = upload.files.get("photo.bin");
        assertEquals(0xd8, snapshot[1] & 0xff); // JPEG, as the encodings offer
        Phone.waitText("Фотография прикреплена");
        Phone.choose("Отправить");
        assertArrayEquals(snapshot, Phone.server.upload(Phone.request("DoActionOnPage.php").params.get("photo")));
    }

    /** The capture player of the viewfinder on screen, waiting for the viewfinder to start it. */
    private static Player camera() {
        Player[] player = new Player[1];
        Phone.waitFor(() -> {
            Object grabber = Phone.field(Phone.current(), "snapshotGrabber");
            player[0] = grabber == null ? null : (Player) Phone.field(grabber, "player");
            return player[0] != null && player[0].getState() == Player.STARTED;
        });
        return player[0];
    }
}
