package tv.sylatro;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.MessageBox;
import unnamed.Screen;

/** SMS through the SMS stand-in: the SMS item of page 1006, the friend invitation of the grid menu, failed sends. */
public class SmsTest {
    @Test
    public void sendsAnSmsItemAndAnInvitationAndShowsFailures() throws Exception {
        final Screen grid = Phone.startAtGrid();
        Phone.openTile('6', "Отправить SMS");
        Phone.choose("Отправить SMS");
        // The item sends with no confirmation box; the test waits until the outbox holds exactly
        // this one line.
        Phone.waitFor(() -> outbox().equals("5555\tTRAFFIC\n"));
        waitForScreen(grid);

        Phone.key(Phone.STAR);
        Phone.choose("посоветовать");
        Phone.choose("+7");
        // The number typed into the box opened by "+7" becomes the invitation's recipient.
        Phone.textBox("+79001234567", "OK");
        Phone.choose("Послать");
        assertEquals("СМС отправлена", Phone.message());
        assertEquals("5555\tTRAFFIC\n+79001234567\tYa smotru video s probok i karty na mobilnom: http://wap.example\n", outbox());
        // Right soft closes the confirmation box; waitForScreen also waits for the box to be gone.
        Phone.key(Phone.RIGHT_SOFT);
        waitForScreen(grid);

        // SMS sending unavailable: each send shows the app's box and stays on its page
        System.clearProperty("stub.sms.outbox");
        Phone.openTile('6', "Отправить SMS");
        // Kept so that, once the error box is closed, the test can check the app stayed on this
        // page.
        Screen page = Phone.current();
        Phone.choose("Отправить SMS");
        assertEquals("Не удалось отправить СМС", Phone.message());
        Phone.key(Phone.RIGHT_SOFT);
        waitForScreen(page);
        Phone.key(Phone.RIGHT_SOFT);
        waitForScreen(grid);
        Phone.key(Phone.STAR);
        Phone.choose("посоветовать");
        page = Phone.current();
        Phone.choose("Послать");
        assertEquals("Не удалось отправить СМС", Phone.message());
        Phone.key(Phone.RIGHT_SOFT);
        waitForScreen(page);
        // Outbox unchanged: neither failed send wrote a line.
        assertEquals("5555\tTRAFFIC\n+79001234567\tYa smotru video s probok i karty na mobilnom: http://wap.example\n", outbox());
    }

    // Steps shared with PayBySmsTest

    static void waitForScreen(final Screen screen) {
        // Both checks are needed, since a MessageBox can be shown while the current screen is
        // still the one waited for.
        Phone.waitFor(() -> Phone.current() == screen && !(Phone.shown() instanceof MessageBox));
    }

    static String outbox() {
        File file = Phone.outbox;
        try {
            // A missing file means nothing has been sent yet and reads as an empty outbox.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (IOException e) {
            // Rethrown unchecked so that outbox() can be called inside Phone.waitFor conditions.
            throw new UncheckedIOException(e);
        }
    }
}
