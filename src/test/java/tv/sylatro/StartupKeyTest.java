package tv.sylatro;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** '#' while the start-up update request runs: the request is restarted (its connection closed) and the app exits. */
public class StartupKeyTest {
    @Test
    public void hashDuringTheUpdateRequestRestartsItAndExits() throws Exception {
        Startup.registerAndExit();
        Startup.ageUpdateTime();
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) { // takes, never answers
            System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
            silent.setSoTimeout(15000);
            Phone.restart();
            Socket update = silent.accept();
            update.setSoTimeout(15000);
            BufferedReader request = new BufferedReader(new InputStreamReader(update.getInputStream(), ISO_8859_1));
            assertEquals("POST http://server.example/Update.php HTTP/1.1", request.readLine());
            Startup.exitWith(Phone.HASH);
            assertFalse(Phone.recordBoolean(7)); // exitApp(true)
            while (request.read() >= 0) { // until the restarted loader closes the connection
            }
        }
    }
}
