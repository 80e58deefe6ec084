package tv.sylatro;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import dtvserver.DtvServer;
import unnamed.ListMenu;
import unnamed.MainCanvas;
import unnamed.RouteStopsPage;
import unnamed.Screen;
import unnamed.TaskCommand;

/** Helpers of the route tests: the way to the routes page, the route screen's state and what it draws. */
final class Routes {
    /** Starts the app and goes from the grid main page (key 4, "Транспорт") to the routes page 1004; gives the main page. */
    static Screen openRoutesPage() throws Exception {
        Phone.start(null);
        Phone.waitFor(() -> Phone.menuText().contains("На главную"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.count("GetInterfaceImage.php") == 9);
        Screen main = Phone.current();
        // a key pressed while the last icon's reply is still being handled is lost or cuts the page request off
        Phone.pause(1000);
        Phone.key(52);
        Phone.waitFor(() -> Phone.menuText().contains("Автобус 12"));
        return main;
    }

    /** Moves the routes page's selection down to the item and presses FIRE on it. */
    static void open(String item) {
        ListMenu menu = Screen.display.menu;
        int target = 0;
        while (!menu.getItemText(target).equals(item)) {
            target++;
        }
        for (int i = menu.selected; i < target; i++) {
            Phone.key(Phone.DOWN);
        }
        final int selected = target;
        Phone.waitFor(() -> menu.selected == selected);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof RouteStopsPage);
    }

    /** RouteId, BusFlag and direction of a GetRouteInfo.php request. */
    static String params(DtvServer.Request r) {
        return r.params.get("RouteId") + " " + r.params.get("BusFlag") + " " + r.params.get("direction");
    }

    /** The GetRouteInfo.php requests the stand-in got so far, in order. */
    static List<DtvServer.Request> requests() {
        List<DtvServer.Request> list = new ArrayList<DtvServer.Request>();
        for (DtvServer.Request r : Phone.server.requests()) {
            if (r.script.equals("GetRouteInfo.php")) {
                list.add(r);
            }
        }
        return list;
    }

    /** A private field of the route screen on show (the screen keeps its state to itself). */
    static Object field(String name) {
        return field(Phone.current(), name);
    }

    static Object field(Object of, String name) {
        try {
            Field f = of.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int number(String name) {
        return (Integer) field(name);
    }

    /**
     * Runs n idle ticks of the app's timer (each adds 150 to its counts) through its own event queue,
     * one at a time, without waiting half a second for each; stops early once the condition holds.
     */
    static void ticks(int n, Phone.Condition until) throws Exception {
        Method empty = MainCanvas.class.getDeclaredMethod("isQueueEmpty");
        empty.setAccessible(true);
        for (int i = 0; i < n && (until == null || !until.met()); i++) {
            while (!(Boolean) empty.invoke(null)) {
                Phone.pause(5);
            }
            MainCanvas.enqueueEvent(TaskCommand.createWithId(150));
        }
    }

    static boolean drawnAtTop(String text, int color) {
        return drawnAt(text, color, 0, 0);
    }

    /**
     * Whether the app's canvas shows the text in the colour with its top left at x,y: in the text's box and a bit
     * beyond, the pixels in the full colour are those that drawing the text alone sets, in one of the fonts the
     * screen's text may be in (status bar's, stop list's, WrappedText's default). Read is the image the app's kept
     * Graphics draws into (under MicroEmulator not GameCanvas's buffer after the switch to full screen: 176x176).
     */
    static boolean drawnAt(String text, int color, int left, int top) {
        BufferedImage canvas = (BufferedImage) ((J2SEMutableImage) ((J2SEDisplayGraphics) MainCanvas.canvas.graphics).getImage()).getImage();
        Font[] fonts = {MainCanvas.plainFont, MainCanvas.boldFont, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getDefaultFont()};
        for (int f = 0; f < fonts.length; f++) {
            int width = Math.min(fonts[f].stringWidth(text) + 10, canvas.getWidth() - left);
            int height = Math.min(fonts[f].getHeight(), canvas.getHeight() - top);
            Image probe = Image.createImage(width, height);
            Graphics g = probe.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setFont(fonts[f]);
            g.setColor(color);
            g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
            BufferedImage expected = (BufferedImage) ((J2SEMutableImage) probe).getImage();
            boolean same = true;
            for (int x = 0; x < width && same; x++) {
                for (int y = 0; y < height && same; y++) {
                    same = ((expected.getRGB(x, y) & 0xffffff) == color) == ((canvas.getRGB(left + x, top + y) & 0xffffff) == color);
                }
            }
            if (same) {
                return true;
            }
        }
        return false;
    }
}
