package tv.sylatro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Map menu "найти меня", internal GPS: the JSR-179 stand-in's fix centres the map. */
public class FindMeBuiltInTest {
    @Test
    public void centresTheMapOnTheBuiltInFix() throws Exception {
        Phone.startAtGrid("microedition.location.version", "1.0", "stub.gps.latitude", "-33.8688", "stub.gps.longitude", "151.2093");
        MapTest.openMap();
        FindMeBluetoothTest.findMe();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // "внутренний"
        MapTest.waitForMap();
        FindMeBluetoothTest.assertCentre(-33.8688, 151.2093);
        assertEquals(2, Phone.recordInt(26));
    }
}
