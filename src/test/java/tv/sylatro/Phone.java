package tv.sylatro;

import java.io.File;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import dtvserver.DtvServer;
import unnamed.ListMenu;
import unnamed.Screen;

/**
 * Runs the MIDlet inside MicroEmulator (headless) in the test JVM, against the server stand-in
 * reached through the HTTP proxy setting, and feeds it key and pointer events.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            STAR = 42, HASH = 35;

    public static DtvServer server;
    public static File outbox;

    /** Starts the server stand-in and the MIDlet; extra system properties as key, value pairs. */
    public static void start(String[] properties) throws Exception {
        server = DtvServer.start(0, "stubs/dtvserver/content.txt");
        outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        System.setProperty("stub.sms.outbox", outbox.getPath());
        for (int i = 0; properties != null && i < properties.length; i += 2) {
            System.setProperty(properties[i], properties[i + 1]);
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", "dtv.jad", "tv.sylatro.DtvMIDlet"});
        waitFor(new Condition() { public boolean met() { return current() != null; } });
    }

    public interface Condition {
        boolean met();
    }

    /** Waits up to 15 s; fails the test if the condition never holds. */
    public static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            pause(50);
        }
    }

    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Screen current() {
        return Screen.display == null || Screen.display.screenManager == null ? null : Screen.display.screenManager.current;
    }

    public static Displayable shown() {
        return display().getCurrent();
    }

    /** A key press and release, as the phone's keypad sends them. */
    public static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        pause(100);
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        pause(600);
    }

    /** The texts of the list menu on screen. */
    public static String menuText() {
        ListMenu menu = Screen.display.menu;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; menu != null && i < menu.itemCount; i++) {
            sb.append(menu.getItemText(i)).append('\n');
        }
        return sb.toString();
    }

    /** The last request the server stand-in received for a script, waiting for one to come. */
    public static DtvServer.Request request(final String script) {
        waitFor(new Condition() { public boolean met() { return count(script) > 0; } });
        DtvServer.Request last = null;
        for (DtvServer.Request r : server.requests()) {
            if (r.script.equals(script)) {
                last = r;
            }
        }
        return last;
    }

    public static int count(String script) {
        int n = 0;
        for (DtvServer.Request r : server.requests()) {
            if (r.script.equals(script)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Record n of the "general" store as text, read from the emulator's memory store without
     * opening it: the emulator does not count opens, so a test's close would close the app's store.
     */
    public static String record(int id) {
        byte[] data = recordBytes(id);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static int recordInt(int id) {
        return unnamed.MainCanvas.byteArrayToInt(recordBytes(id));
    }

    private static byte[] recordBytes(int id) {
        Object store = ((java.util.Hashtable) field(MIDletBridge.getRecordStoreManager(), "recordStores")).get("general");
        return (byte[]) ((java.util.Hashtable) field(store, "records")).get(new Integer(id));
    }

    private static Object field(Object owner, String name) {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name);
    }

    /** Moves the list selection down to the item whose text starts with text, then presses FIRE on it. */
    public static void choose(String text) {
        for (int i = 0; i < 30; i++) {
            ListMenu menu = Screen.display.menu;
            if (menu != null && menu.selected >= 0 && menu.getItemText(menu.selected).startsWith(text)) {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no item " + text + " in\n" + menuText());
    }

    /**
     * Starts the MIDlet again after it has exited, in the same emulator and RMS, through the emulator's own start
     * path. MainCanvas.instance (kept with its first MIDlet) outlives the MIDlet in one JVM, where a phone would
     * start a new VM, so it is dropped first.
     */
    public static void restart() throws Exception {
        java.lang.reflect.Field instance = unnamed.MainCanvas.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Screen.display = null;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(new Condition() { public boolean met() { return current() != null; } });
    }
}
