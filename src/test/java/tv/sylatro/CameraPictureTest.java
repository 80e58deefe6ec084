package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import dtvserver.DtvServer;
import unnamed.MainCanvas;
import unnamed.Screen;

/**
 * Camera pictures: FIRE on an inside camera, an outside camera and a mobile channel shows its picture full screen; '0',
 * FIRE and a tap refresh it; overlay item 0 turns auto-refresh on and off (period from record 10), item 3 opens
 * the page about the cameras; '#' goes back to the page. The static helpers serve the other picture tests too.
 */
public class CameraPictureTest {
    static final String INSIDE = "GetImageFromInsideCamera.php";

    @Test
    public void showsRefreshesAndLeavesCameraAndChannelPictures() throws Exception {
        Phone.startAtGrid();
        Phone.openTile('1', "Тверская, 1");
        Phone.setRecord(10, 1);
        Phone.key(Phone.FIRE);
        DtvServer.Request first = showsPicture(INSIDE, 1);
        assertEquals("cam1 176 208", Phone.params(first, "camId hsz vsz"));
        Phone.key('0');
        showsPicture(INSIDE, 2);
        Phone.key(Phone.FIRE);
        showsPicture(INSIDE, 3);
        Phone.tap(88, 80);
        showsPicture(INSIDE, 4);

        Phone.overlay(0, "включить автообновление\nближе (3)\nобновить (0)\nО камерах\nСохранить\n");
        showsPicture(INSIDE, 6);
        // every period (1 s): two more in well under the 7 s that idle ticks counted short would take
        long on = System.currentTimeMillis();
        Phone.waitFor(() -> Phone.count(INSIDE) >= 8);
        assertTrue(System.currentTimeMillis() - on < 4500);
        Phone.overlay(0, "выключить автообновление\nближе (3)\nобновить (0)\nО камерах\nСохранить\n");
        Phone.pause(1000);
        int refreshes = Phone.count(INSIDE);
        Phone.pause(5000);
        assertEquals(refreshes, Phone.count(INSIDE));

        Phone.overlay(3, null);
        Phone.waitText("Внутренние камеры обновляются");
        assertEquals("1405", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.HASH);
        Phone.waitText("Тверская, 1");

        Phone.select("Улица 7");
        Phone.key(Phone.FIRE);
        DtvServer.Request outside = showsPicture("GetImageFromOutsideCamera.php", 1);
        assertEquals("out7 7007", Phone.params(outside, "camId RealId"));
        Phone.overlay(3, null);
        Phone.waitText("Внешние камеры показывают улицу");
        assertEquals("1406", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.HASH);
        Phone.waitText("Улица 7");

        Phone.key(Phone.STAR);
        Phone.openTile('2', "Новости");
        Phone.key(Phone.FIRE);
        DtvServer.Request channel = showsPicture("MobileChannel.php", 1);
        assertEquals("ch1 1 low", Phone.params(channel, "ChannelId Type quality"));
        int pages = Phone.count("DTVPage.php");
        Phone.overlay(3, null);
        Phone.pause(1000);
        assertEquals("no page about channels", pages, Phone.count("DTVPage.php"));
        assertNull(Screen.display.menu);
        assertTrue(shows(channel.replyBody, 0, 0));
        Phone.key(Phone.HASH);
        Phone.waitText("Погода");

        // the eleventh channel of the page keeps its own options
        int channels = Phone.count("MobileChannel.php");
        Phone.choose("Авто");
        assertEquals("ch11 low 2", Phone.params(showsPicture("MobileChannel.php", channels + 1), "ChannelId quality fps"));
    }

    /**
     * Waits for the n-th request to script, for the page to have taken its reply (until then it swallows keys) and
     * for its picture on the whole screen, no list menu over it.
     */
    static DtvServer.Request showsPicture(String script, int n) {
        Phone.waitFor(() -> Phone.count(script) >= n);
        DtvServer.Request r = Phone.requests(script).get(n - 1);
        Phone.waitFor(() -> idle() && Screen.display.menu == null && shows(r.replyBody, 0, 0));
        return r;
    }

    /** Whether the page on screen has no picture or image request in flight (its requestKind is REQUEST_NONE). */
    static boolean idle() {
        return Phone.field(Phone.current(), "requestKind").equals(Phone.field(Phone.current(), "REQUEST_NONE"));
    }

    /** What the app has drawn (its graphics' image; the status strip falls outside it). */
    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) ((DisplayGraphics) MainCanvas.canvas.graphics).getImage()).getImage();
    }

    /** Whether the screen shows the picture with its top left corner at (left, top): 19 in 20 samples match
     * (a picture one pixel off matches about 85 in 100). */
    static boolean shows(byte[] picture, int left, int top) {
        try {
            BufferedImage expected = ImageIO.read(new ByteArrayInputStream(picture)), screen = screen();
            int same = 0, all = 0;
            for (int y = Math.max(0, top); y < Math.min(screen.getHeight(), top + expected.getHeight()); y += 3) {
                for (int x = Math.max(0, left); x < Math.min(screen.getWidth(), left + expected.getWidth()); x += 3, all++) {
                    int a = screen.getRGB(x, y), b = expected.getRGB(x - left, y - top);
                    same += Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255)) + Math.abs((a & 255) - (b & 255)) < 40 ? 1 : 0;
                }
            }
            return all > 0 && same * 20 >= all * 19;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
