package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.device.ui.CommandUI;

import unnamed.ListMenu;
import unnamed.MessageBox;
import unnamed.Screen;

/** SMS through the SMS stand-in: the SMS item of page 1006, the friend invitation of the grid menu, failed sends. */
public class SmsTest {
    @Test
    public void sendsAnSmsItemAndAnInvitationAndShowsFailures() throws Exception {
        startAtGrid();
        final Screen grid = Phone.current();
        Phone.key('6');
        waitForText("Отправить SMS");
        Phone.choose("Отправить SMS");
        assertEquals("5555\tTRAFFIC\n", outbox());
        waitForScreen(grid);

        Phone.key(Phone.STAR);
        Phone.choose("посоветовать");
        Phone.choose("+7");
        TextBox input = (TextBox) Phone.shown();
        assertEquals("Ввод", input.getTitle());
        input.setString("+79001234567");
        Vector commands = Phone.display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.get(i)).getCommand();
            if (command.getCommandType() == Command.OK) {
                Phone.display().commandAction(command, input);
            }
        }
        Phone.choose("Послать");
        assertEquals("СМС отправлена", boxText());
        assertEquals("5555\tTRAFFIC\n+79001234567\tYa smotru video s probok i karty na mobilnom: http://wap.example\n", outbox());
        Phone.key(Phone.RIGHT_SOFT);
        waitForScreen(grid);

        // SMS sending unavailable: each send shows the app's box and stays on its page
        System.clearProperty("stub.sms.outbox");
        Phone.key('6');
        waitForText("Отправить SMS");
        Screen page = Phone.current();
        Phone.choose("Отправить SMS");
        assertEquals("Не удалось отправить СМС", boxText());
        Phone.key(Phone.RIGHT_SOFT);
        waitForScreen(page);
        Phone.key(Phone.RIGHT_SOFT);
        waitForScreen(grid);
        Phone.key(Phone.STAR);
        Phone.choose("посоветовать");
        page = Phone.current();
        Phone.choose("Послать");
        assertEquals("Не удалось отправить СМС", boxText());
        Phone.key(Phone.RIGHT_SOFT);
        waitForScreen(page);
        assertEquals("5555\tTRAFFIC\n+79001234567\tYa smotru video s probok i karty na mobilnom: http://wap.example\n", outbox());
    }

    // Steps shared by this tests (photo, SMS, payment)

    /** Starts the app with extra system properties, registers and goes to the grid main page with its icons. */
    static void startAtGrid(String... properties) throws Exception {
        Phone.start(properties);
        waitForText("На главную");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.count("GetInterfaceImage.php") == 9; } });
        // a tile pressed before the app has taken the last icon is cancelled by the end of the icon chain
        Phone.pause(500);
    }

    static void waitForText(final String text) {
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.menuText().indexOf(text) >= 0; } });
    }

    static void waitForScreen(final Screen screen) {
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.current() == screen && !(Phone.shown() instanceof MessageBox); } });
    }

    /** The text of the app's message box on the display. */
    static String boxText() throws Exception {
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.shown() instanceof MessageBox; } });
        Field content = MessageBox.class.getDeclaredField("content");
        content.setAccessible(true);
        return ((ListMenu) content.get(Phone.shown())).getItemText(0);
    }

    static String outbox() throws Exception {
        File file = Phone.outbox;
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }
}
