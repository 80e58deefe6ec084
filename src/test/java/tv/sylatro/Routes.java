package tv.sylatro;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import dtvserver.DtvServer;
import unnamed.MainCanvas;
import unnamed.RouteStopsPage;
import unnamed.TaskCommand;

/** Helpers of the route tests: the way to a route's screen, the route screen's state and what it draws. */
final class Routes {
    /** Selects the routes page's item, presses FIRE on it and waits for the route's screen. */
    static void open(String item) {
        Phone.choose(item);
        Phone.waitFor(() -> Phone.current() instanceof RouteStopsPage);
    }

    /** RouteId, BusFlag and direction of a GetRouteInfo.php request. */
    static String params(DtvServer.Request r) {
        return Phone.params(r, "RouteId BusFlag direction");
    }

    /** The GetRouteInfo.php requests the stand-in got so far, in order. */
    static List<DtvServer.Request> requests() {
        return Phone.requests("GetRouteInfo.php");
    }

    /** A private field of the route screen on show (the screen keeps its state to itself). */
    static Object field(String name) {
        return Phone.field(Phone.current(), name);
    }

    static int number(String name) {
        return (Integer) field(name);
    }

    /**
     * Runs n idle ticks of the app's timer (each adds MainCanvas.idleTickMs to its counts, as the canvas's own do)
     * through its own event queue, one at a time, without waiting for each; stops early once the condition holds,
     * and then waits for it (a request the last tick starts reaches the stand-in from the app's own thread).
     */
    static void ticks(int n, Phone.Condition until) throws Exception {
        Method empty = MainCanvas.class.getDeclaredMethod("isQueueEmpty");
        empty.setAccessible(true);
        for (int i = 0; i < n && (until == null || !until.met()); i++) {
            while (!(Boolean) empty.invoke(null)) {
                Phone.pause(5);
            }
            MainCanvas.enqueueEvent(TaskCommand.createTimer(MainCanvas.idleTickMs));
        }
        if (until != null) {
            Phone.waitFor(until);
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
