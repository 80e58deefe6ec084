package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;

import unnamed.ListMenu;
import unnamed.MainCanvas;
import unnamed.MessageBox;

/** With the server stand-in down, the first start shows the connection-error alert and exits when it is closed. */
public class ServerDownTest {
    @Test
    public void startShowsTheConnectionErrorAlertThenExits() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Phone.start(new String[] {"http.proxyPort", Integer.toString(closed.getLocalPort())});
        Phone.waitFor(() -> Phone.shown() instanceof MessageBox);
        Field content = MessageBox.class.getDeclaredField("content");
        content.setAccessible(true);
        assertEquals("Не удается загрузить данные. Проверьте настройки GPRS", ((ListMenu) content.get(Phone.shown())).getItemText(0));
        Startup.exitWith(Phone.HASH);
        assertFalse(MainCanvas.loadBoolean("general", 7));
        assertEquals(0, Phone.server.requests().size());
    }
}
