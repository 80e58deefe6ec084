package tv.sylatro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import dtvserver.DtvServer;
import unnamed.DtvPageState;
import unnamed.ListMenu;
import unnamed.MainCanvas;
import unnamed.MessageBox;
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
        waitFor(() -> current() != null);
    }

    public interface Condition {
        boolean met();
    }

    /** Waits up to 15 s; fails the test if the condition never holds. */
    public static void waitFor(Condition condition) {
        if (!await(15000, condition)) {
            throw new AssertionError("timed out waiting");
        }
    }

    /** Waits up to ms for the condition; whether it holds. */
    public static boolean await(int ms, Condition condition) {
        for (long end = System.currentTimeMillis() + ms; !condition.met(); pause(50)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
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
        return text(Screen.display.menu);
    }

    private static String text(ListMenu menu) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; menu != null && i < menu.itemCount; i++) {
            sb.append(menu.getItemText(i)).append('\n');
        }
        return sb.toString();
    }

    public static void waitText(String text) {
        waitFor(() -> menuText().contains(text));
    }

    /** Waits for the list menu on screen to hold just these items (each ended by a line break). */
    public static void waitMenu(String items) {
        waitFor(() -> menuText().equals(items));
    }

    /** Starts the MIDlet (extra system properties as key, value pairs), passes the registration page; the grid main page. */
    public static DtvPageState startAtGrid(String... properties) throws Exception {
        start(properties);
        choose("На главную");
        DtvPageState grid = waitGrid();
        pause(500); // the last icon's reply may still be on its way to the app (see openTile)
        return grid;
    }

    /** Waits for the grid main page on screen with its 9 icons; the page. */
    public static DtvPageState waitGrid() {
        waitFor(() -> {
            Object[] icons = current() instanceof DtvPageState ? (Object[]) field(current(), "images") : null;
            int n = 0;
            for (int i = 0; icons != null && i < icons.length; i++) {
                n += icons[i] == null ? 0 : 1;
            }
            return n == 9;
        });
        return (DtvPageState) current();
    }

    /**
     * Presses a tile's digit on the grid main page until the tile's page shows the text: a digit pressed while the
     * last icon's reply is handled is lost (the end of the icon chain cancels the page request).
     */
    public static void openTile(int digit, String text) {
        Screen grid = waitGrid();
        waitFor(() -> {
            if (current() == grid) {
                key(digit);
            }
            return await(3000, () -> menuText().contains(text));
        });
    }

    /** Moves the list selection (DOWN/UP) onto the item with this text (the last such; else the first starting so). */
    public static void select(String text) {
        waitFor(() -> item(text) >= 0);
        select(item(text));
    }

    private static int item(String text) {
        ListMenu menu = Screen.display.menu;
        int same = -1, start = -1;
        for (int i = 0; menu != null && i < menu.itemCount; i++) {
            String item = menu.getItemText(i);
            same = text.equals(item) ? i : same;
            start = start < 0 && item != null && item.startsWith(text) ? i : start;
        }
        return same >= 0 ? same : start;
    }

    public static void select(int item) {
        ListMenu menu = Screen.display.menu;
        for (int i = 0; i < 40 && menu.selected != item; i++) {
            key(menu.selected < item ? DOWN : UP);
        }
        assertEquals(item, menu.selected);
    }

    /** Selects the list item with this text and presses FIRE on it. */
    public static void choose(String text) {
        select(text);
        key(FIRE);
    }

    /**
     * Opens the overlay menu with '*' (its text checked when given) and fires entry n. With a picture's auto-refresh
     * on, a picture request in flight swallows '*', and a refresh takes the open menu off the screen (the overlay stays
     * open; '*' then closes it or opens it anew): '*' again until the menu shows.
     */
    public static void overlay(int entry, String text) {
        ListMenu before = Screen.display.menu;
        ListMenu[] menu = new ListMenu[1];
        waitFor(() -> {
            key(STAR);
            return await(3000, () -> (menu[0] = Screen.display.menu) != null && menu[0] != before);
        });
        if (text != null) {
            assertEquals(text, text(menu[0]));
        }
        for (int i = 0; i < entry; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Waits for the app's message box; its text. */
    public static String message() {
        waitFor(() -> shown() instanceof MessageBox);
        return ((ListMenu) field(shown(), "content")).getItemText(0);
    }

    /** Sets the text of the TextBox "Ввод" on screen and fires its command ("OK" or "Отмена") as the phone does. */
    public static void textBox(String text, String command) {
        waitFor(() -> shown() instanceof TextBox);
        TextBox box = (TextBox) shown();
        assertEquals("Ввод", box.getTitle());
        box.setString(text);
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand().getLabel().equals(command)) {
                display().commandAction(((CommandUI) ui).getCommand(), box);
            }
        }
        waitFor(() -> !(shown() instanceof TextBox));
        pause(200);
    }

    /** The last request the server stand-in received for a script, waiting for one to come. */
    public static DtvServer.Request request(String script) {
        waitFor(() -> count(script) > 0);
        List<DtvServer.Request> found = requests(script);
        return found.get(found.size() - 1);
    }

    public static int count(String script) {
        return requests(script).size();
    }

    /** The requests the stand-in got for a script so far, in order. */
    public static List<DtvServer.Request> requests(String script) {
        List<DtvServer.Request> found = new ArrayList<DtvServer.Request>();
        for (DtvServer.Request r : server.requests()) {
            if (r.script.equals(script)) {
                found.add(r);
            }
        }
        return found;
    }

    /** The values of the named parameters of a request, space separated. */
    public static String params(DtvServer.Request r, String names) {
        StringBuffer values = new StringBuffer();
        for (String name : names.split(" ")) {
            values.append(values.length() > 0 ? " " : "").append(r.params.get(name));
        }
        return values.toString();
    }

    /**
     * Record id of the "general" store as text. The record helpers read and write the emulator's memory store without
     * opening it (the emulator does not count opens, so a test's close would close the store under the app), under
     * the store's lock, which its own setRecord holds while it swaps a record.
     */
    public static String record(int id) {
        byte[] data = recordBytes(id);
        return data == null ? null : new String(data, UTF_8);
    }

    public static int recordInt(int id) {
        return MainCanvas.byteArrayToInt(recordBytes(id));
    }

    public static byte recordByte(int id) {
        return recordBytes(id)[0];
    }

    public static boolean recordBoolean(int id) {
        return recordBytes(id)[0] != 0;
    }

    private static byte[] recordBytes(int id) {
        Object store = general();
        synchronized (store) {
            return (byte[]) ((Hashtable<?, ?>) field(store, "records")).get(id);
        }
    }

    /** Replaces record id (which must exist) of the "general" store. */
    @SuppressWarnings("unchecked")
    public static void setRecord(int id, byte[] data) {
        Object store = general();
        synchronized (store) {
            Hashtable<Integer, byte[]> records = (Hashtable<Integer, byte[]>) field(store, "records");
            assertTrue("record " + id, records.containsKey(id));
            records.put(id, data);
        }
    }

    public static void setRecord(int id, String text) {
        setRecord(id, text.getBytes(UTF_8));
    }

    public static void setRecord(int id, int value) {
        setRecord(id, MainCanvas.intToByteArray(value));
    }

    private static Object general() {
        return ((Hashtable<?, ?>) field(MIDletBridge.getRecordStoreManager(), "recordStores")).get("general");
    }

    /** A field of the object, private or not, declared in its class or a superclass. */
    public static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Starts the MIDlet again after it has exited, in the same emulator and RMS, through the emulator's own start
     * path. MainCanvas.instance (kept with its first MIDlet) outlives the MIDlet in one JVM, where a phone would
     * start a new VM, so it is dropped first.
     */
    public static void restart() throws Exception {
        Field instance = MainCanvas.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Screen.display = null;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> current() != null);
    }
}
