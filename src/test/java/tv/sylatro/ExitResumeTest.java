package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import unnamed.DtvPageState;

/** "выход" / '#' on a root page exit through exitApp(true); pauseApp/startApp resume the same screen on one event thread. */
public class ExitResumeTest {
    @Test
    public void exitKeysLeaveTheAppAndAPauseResumesTheSameScreen() throws Exception {
        Phone.start(null);
        Phone.waitText("На главную");
        assertTrue(Phone.recordBoolean(7));
        Startup.exitWith(Phone.RIGHT_SOFT); // the registration page is a root page
        assertFalse(Phone.recordBoolean(7));

        Phone.restart();
        DtvPageState main = Phone.waitGrid();
        Phone.key(Phone.RIGHT); // focus on the second tile, "Каналы"
        MIDletAccess app = MIDletBridge.getMIDletAccess();
        app.pauseApp();
        app.startApp(); // within the loop's idle wait: the same event thread carries on, no second one
        Phone.pause(700);
        assertEquals(1, Thread.getAllStackTraces().values().stream()
                .filter(s -> Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("processEvents"))).count());
        app.pauseApp();
        Phone.pause(700);
        app.startApp();
        assertSame(main, Phone.current());
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() != main);
        assertEquals("1002", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.HASH); // back to the main page
        Phone.waitFor(() -> Phone.current() == main);
        Startup.exitWith(Phone.HASH);
        assertFalse(Phone.recordBoolean(7));
    }
}
