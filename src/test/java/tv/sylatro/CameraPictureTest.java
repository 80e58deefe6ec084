package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import dtvserver.DtvServer;
import unnamed.ListMenu;
import unnamed.MainCanvas;
import unnamed.Screen;

/**
 * Job 1: FIRE on an inside camera, an outside camera and a mobile channel shows its picture full screen; '0',
 * FIRE and a tap refresh it; overlay item 0 turns auto-refresh on and off (period from record 10), item 3 opens
 * the page about the cameras; '#' goes back to the page. The static helpers serve the other picture tests too.
 */
public class CameraPictureTest {
    static final String INSIDE = "GetImageFromInsideCamera.php";

    @Test
    public void showsRefreshesAndLeavesCameraAndChannelPictures() throws Exception {
        Phone.start(null);
        openFromGrid('1', "Тверская, 1");
        MainCanvas.saveInt("general", 10, 1);
        Phone.key(Phone.FIRE);
        DtvServer.Request first = showsPicture(INSIDE, 1);
        assertEquals("cam1 176 208", params(first, "camId hsz vsz"));
        Phone.key('0');
        showsPicture(INSIDE, 2);
        Phone.key(Phone.FIRE);
        showsPicture(INSIDE, 3);
        Phone.tap(88, 80);
        showsPicture(INSIDE, 4);

        overlay(0, "включить автообновление\nближе (3)\nобновить (0)\nО камерах\nСохранить\n");
        showsPicture(INSIDE, 6);
        overlay(0, "выключить автообновление\nближе (3)\nобновить (0)\nО камерах\nСохранить\n");
        Phone.pause(1000);
        int refreshes = Phone.count(INSIDE);
        Phone.pause(5000);
        assertEquals(refreshes, Phone.count(INSIDE));

        overlay(3, null);
        waitText("Внутренние камеры обновляются");
        assertEquals("1405", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.HASH);
        waitText("Тверская, 1");

        select("Улица 7");
        Phone.key(Phone.FIRE);
        DtvServer.Request outside = showsPicture("GetImageFromOutsideCamera.php", 1);
        assertEquals("out7 7007", params(outside, "camId RealId"));
        overlay(3, null);
        waitText("Внешние камеры показывают улицу");
        assertEquals("1406", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.HASH);
        waitText("Улица 7");

        Phone.key(Phone.STAR);
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Screen.display.menu == null; } });
        openFromGrid('2', "Новости");
        Phone.key(Phone.FIRE);
        DtvServer.Request channel = showsPicture("MobileChannel.php", 1);
        assertEquals("ch1 1 low", params(channel, "ChannelId Type quality"));
        int pages = Phone.count("DTVPage.php");
        overlay(3, null);
        Phone.pause(1000);
        assertEquals("no page about channels", pages, Phone.count("DTVPage.php"));
        assertNull(Screen.display.menu);
        assertTrue(shows(channel.replyBody, 0, 0));
        Phone.key(Phone.HASH);
        waitText("Погода");
    }

    /** From the registration page to the grid main page, then a tile's digit until the page shows text. */
    static void openFromGrid(final int digit, final String text) {
        if (Phone.menuText().indexOf("На главную") >= 0 || Phone.count("DTVPage.php") == 0) {
            waitText("На главную");
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
        }
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.count("GetInterfaceImage.php") >= 9; } });
        // a digit pressed while the last icon loads is lost: the icon chain's end cancels the page request
        Phone.waitFor(new Phone.Condition() { public boolean met() {
            Phone.key(digit);
            Phone.pause(1000);
            return Phone.menuText().indexOf(text) >= 0;
        } });
    }

    static void waitText(final String text) {
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.menuText().indexOf(text) >= 0; } });
    }

    /** DOWN until the list's selected item reads text. */
    static void select(String text) {
        for (int i = 0; i < 10 && !text.equals(selected()); i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(text, selected());
    }

    static String selected() {
        ListMenu menu = Screen.display.menu;
        return menu == null || menu.selected < 0 ? null : menu.getItemText(menu.selected);
    }

    /** Opens the overlay menu (its text checked when given), picks entry n with FIRE. */
    static void overlay(int n, String text) {
        Phone.key(Phone.STAR);
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Screen.display.menu != null; } });
        if (text != null) {
            assertEquals(text, Phone.menuText());
        }
        for (int i = 0; i < n; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    /** The values of the named parameters of a request, space separated. */
    static String params(DtvServer.Request r, String names) {
        StringBuffer values = new StringBuffer();
        for (String name : names.split(" ")) {
            values.append(values.length() > 0 ? " " : "").append(r.params.get(name));
        }
        return values.toString();
    }

    static List<DtvServer.Request> requests(String script) {
        List<DtvServer.Request> found = new ArrayList<DtvServer.Request>();
        for (DtvServer.Request r : Phone.server.requests()) {
            if (r.script.equals(script)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Waits for the n-th request to script and for its picture on the whole screen, no list menu over it. */
    static DtvServer.Request showsPicture(final String script, final int n) {
        Phone.waitFor(new Phone.Condition() { public boolean met() { return requests(script).size() >= n; } });
        final DtvServer.Request r = requests(script).get(n - 1);
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Screen.display.menu == null && shows(r.replyBody, 0, 0); } });
        return r;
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
