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
        Pages.startAtMainPage();
        Phone.key('6');
        Pages.waitText("Архив");

        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        Pages.open("Переход по сценарию");
        assertEquals("Не удается загрузить данные", Pages.closeMessage());
        System.setProperty("http.proxyPort", Integer.toString(Phone.server.port()));

        Pages.open("Архив");
        assertEquals("OK\n404", Pages.closeMessage());
        Pages.open("Закрытый раздел");
        assertEquals("Доступ запрещен", Pages.closeMessage());
        Phone.pause(500);
        assertFalse(Phone.shown() instanceof MessageBox);

        Pages.open("Переход по сценарию");
        Pages.waitText("Камеры, каналы");
    }
}
