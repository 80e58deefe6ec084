/*
 * Drives the app through one connection failure, one server error reply and one refusal, checking
 * each message box text and its dismissal with '#'. Afterwards a page must still load.
 */
package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Test;

import unnamed.MessageBox;

/** Alerts: a connection failure, a server error code and 403 each show their message box once; the app stays usable. */
public class AlertsTest {
    @Test
    public void failuresShowOneMessageBoxEach() throws Exception {
        Phone.startAtGrid();
        Phone.openTile('6', "Архив");

        // Closing a socket bound to port 0 leaves a local port with no listener, so pointing the
        // HTTP proxy there makes the next request fail to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        Phone.choose("Переход по сценарию");
        assertEquals("Не удается загрузить данные", Phone.message());
        Phone.key(Phone.HASH);
        System.setProperty("http.proxyPort", Integer.toString(Phone.server.port()));

        Phone.choose("Архив");
        assertEquals("OK\n404", Phone.message());
        Phone.key(Phone.HASH);
        Phone.choose("Закрытый раздел");
        assertEquals("Доступ запрещен", Phone.message());
        Phone.key(Phone.HASH);
        // The pause gives a second message box time to appear, if one were raised.
        Phone.pause(500);
        assertFalse(Phone.shown() instanceof MessageBox);

        Phone.choose("Переход по сценарию");
        Phone.waitText("Камеры, каналы");
    }
}
