package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.DtvPageState;
import unnamed.InitAppState;

/** The MIDlet starts in MicroEmulator against the server stand-in, registers and shows the grid main page. */
public class StartTest {
    @Test
    public void startsRegistersAndShowsTheGridMainPage() throws Exception {
        Phone.start(null);
        assertTrue(Phone.current() instanceof InitAppState || Phone.current() instanceof DtvPageState);
        assertEquals("videocity", Phone.request("RegistrateNewUser.php").params.get("partner"));
        Phone.waitText("На главную");
        assertEquals("3.04", Phone.record(2));
        String pin = Phone.record(3);
        assertTrue(pin.matches("\\d+"));
        assertEquals("http://server.example/", Phone.record(4));

        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("555", Phone.request("DTVPage.php").params.get("obj"));
        assertEquals(pin, Phone.request("DTVPage.php").params.get("pin"));
        Phone.waitGrid();
        assertEquals(9, Phone.count("GetInterfaceImage.php"));
        // a grid page draws its tiles itself: no list menu on screen
        assertNull(unnamed.Screen.display.menu);
    }
}
