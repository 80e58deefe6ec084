package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Test;

/** With the server stand-in down, the first start shows the connection-error alert and exits when it is closed. */
public class ServerDownTest {
    @Test
    public void startShowsTheConnectionErrorAlertThenExits() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Phone.start(new String[] {"http.proxyPort", Integer.toString(closed.getLocalPort())});
        assertEquals("Не удается загрузить данные. Проверьте настройки GPRS", Phone.message());
        Startup.exitWith(Phone.HASH);
        assertFalse(Phone.recordBoolean(7));
        assertEquals(0, Phone.server.requests().size());
    }
}
