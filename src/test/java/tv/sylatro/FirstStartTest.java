package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dtvserver.DtvServer;
import unnamed.Screen;

/** First start: "general" store, registration with partner, the PIN and server kept; the next start goes to the main page. */
public class FirstStartTest {
    @Test
    public void registersAndTheNextStartGoesToTheMainPage() throws Exception {
        Phone.start(null);
        DtvServer.Request registration = Phone.request("RegistrateNewUser.php");
        assertEquals("videocity", registration.params.get("partner"));
        Phone.waitFor(() -> Phone.menuText().contains("Добро пожаловать! PIN выдан."));
        assertEquals("3.04", Screen.display.version); // the descriptor's MIDlet-Version, drawn as "v.3.04" on the splash
        assertEquals(2, Phone.recordInt(1));
        assertEquals("3.04", Phone.record(2));
        String pin = Phone.record(3);
        assertTrue(pin.matches("\\d+") && new String(registration.replyBody, "UTF-8").contains(pin));
        assertEquals("http://server.example/", Phone.record(4));
        assertEquals(3, Phone.recordByte(8));
        Startup.exitWith(Phone.RIGHT_SOFT);

        Phone.restart();
        DtvServer.Request page = Phone.request("DTVPage.php");
        assertEquals("555", page.params.get("obj"));
        assertEquals(pin, page.params.get("pin"));
        assertEquals(1, Phone.count("RegistrateNewUser.php"));
    }
}
