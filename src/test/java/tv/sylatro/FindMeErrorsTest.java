package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import gpsdevice.GpsReceiver;
import unnamed.DeviceSearchState;
import unnamed.MapState;
import unnamed.Screen;

/**
 * "найти меня" error paths end as the code says, the MIDlet running on: no device found, no built-in
 * position, the user stopping a search, a receiver with no valid fix.
 */
public class FindMeErrorsTest {
    @Test
    public void errorPathsEndInAlertsNewSearchOrTheMap() throws Exception {
        FindMeBluetoothTest.startAir();
        Phone.startAtGrid("microedition.location.version", "1.0");
        MapTest.openMap();

        // no device in reach: an empty list of found devices; UP there, '#' back to the types
        FindMeBluetoothTest.findMe();
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Screen.display.menu != null && Screen.display.menu.itemCount == 0);
        Phone.key(Phone.UP);
        Phone.key(Phone.HASH);
        Phone.waitText("внешний");

        // built-in GPS without a position: alert, back to the map
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("не удалось определить местоположение", Phone.message());
        Phone.key(Phone.HASH);
        MapTest.waitForMap();

        // the user stops a search and goes straight back to the map: the search's late end is dropped
        GpsReceiver.startInNewStack();
        FindMeBluetoothTest.findMe();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.HASH); // "стоп"
        Phone.waitText("внешний");
        Phone.key(Phone.HASH);
        MapTest.waitForMap();
        Phone.pause(1500);
        assertTrue(Phone.current() instanceof MapState);

        // a receiver without a fix: alert, then a new search
        FindMeBluetoothTest.findMe();
        Phone.key(Phone.FIRE);
        Phone.waitText("EmuDevice");
        Phone.key(Phone.FIRE);
        assertEquals("не удалось определить местоположение", Phone.message());
        Phone.key(Phone.HASH);
        Phone.waitText("EmuDevice");
        assertTrue(Phone.current() instanceof DeviceSearchState);
        assertTrue(Phone.record(27).startsWith("btspp://"));
        assertEquals(1, Phone.recordInt(26));
    }
}
