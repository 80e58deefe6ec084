package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.DtvPageState;
import unnamed.InitAppState;
import unnamed.MainCanvas;

public class StartTest {
    @Test
    public void startsRegistersAndShowsTheGridMainPage() throws Exception {
        Phone.start(null);
        assertTrue(Phone.current() instanceof InitAppState || Phone.current() instanceof DtvPageState);
        assertEquals("3.04", MainCanvas.loadString("general", 2));
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.current() instanceof DtvPageState; } });
        Phone.pause(3000);
        System.out.println("REQ " + Phone.server.requests());
        System.out.println("MENU " + Phone.menuText());
        System.out.println("REC3 " + Phone.record(3) + " REC4 " + Phone.record(4));
    }
}
