package tv.sylatro;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import unnamed.DtvPageState;
import unnamed.ListMenu;
import unnamed.MessageBox;
import unnamed.Screen;

/** Steps the page tests share: the way to the grid main page, the list selection, message boxes, the TextBox "Ввод". */
final class Pages {
    /** URLs the MIDlet handed to platformRequest since {@link #capturePlatformRequests()}. */
    static final List<String> platformRequests = new Vector<String>();

    private Pages() {
    }

    /** As StartTest: start, registration page, DOWN and FIRE on "На главную"; the grid page with its 9 icons. */
    static void startAtMainPage() throws Exception {
        Phone.start(null);
        waitText("На главную");
        open("На главную");
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.count("GetInterfaceImage.php") == 9; } });
        Phone.pause(500);
    }

    static void waitText(final String text) {
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.menuText().indexOf(text) >= 0; } });
    }

    /** Waits until the grid page is on screen again. */
    static void waitGrid() {
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return Phone.current() instanceof DtvPageState && field(Phone.current(), "pageKind").equals(1); }
        });
    }

    /** Moves the selection with DOWN/UP onto the list item with this text (the last such item). */
    static void select(String text) {
        ListMenu menu = Screen.display.menu;
        int item = -1;
        for (int i = 0; i < menu.itemCount; i++) {
            item = text.equals(menu.getItemText(i)) ? i : item;
        }
        select(item);
    }

    static void select(int item) {
        ListMenu menu = Screen.display.menu;
        for (int i = 0; i < 40 && menu.selected != item; i++) {
            Phone.key(menu.selected < item ? Phone.DOWN : Phone.UP);
        }
        assertEquals(item, menu.selected);
    }

    static void open(String text) {
        select(text);
        Phone.key(Phone.FIRE);
    }

    /** Opens the grid page's overlay menu (left soft key) and fires its entry. */
    static void overlay(int entry) {
        Phone.key(Phone.LEFT_SOFT);
        select(entry);
        Phone.key(Phone.FIRE);
    }

    /** Waits for a message box, returns its text and closes it with '#'. */
    static String closeMessage() {
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.shown() instanceof MessageBox; } });
        String text = ((ListMenu) field(Phone.shown(), "content")).getItemText(0);
        Phone.key(Phone.HASH);
        return text;
    }

    /** The picture an image item of the list holds; null while it shows its placeholder. */
    static Object image(ListMenu menu, int item) {
        return ((Object[]) field(menu, "images"))[((int[]) field(menu, "itemIndex"))[item]];
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the text of the TextBox "Ввод" on screen and fires its command ("OK" or "Отмена") as the phone does. */
    static void textBox(String text, String command) throws Exception {
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.shown() instanceof TextBox; } });
        TextBox box = (TextBox) Phone.shown();
        assertEquals("Ввод", box.getTitle());
        box.setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(box)) {
            if (((Command) c).getLabel().equals(command)) {
                Phone.display().commandAction((Command) c, box);
            }
        }
        Phone.waitFor(new Phone.Condition() { public boolean met() { return !(Phone.shown() instanceof TextBox); } });
        Phone.pause(200);
    }

    /** Records each URL the MIDlet hands to platformRequest; the emulator then handles it as before. */
    static void capturePlatformRequests() {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Pages.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        platformRequests.add((String) args[0]);
                    }
                    return method.invoke(emulator, args);
                }));
    }
}
