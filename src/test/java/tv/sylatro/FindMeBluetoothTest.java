package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import gpsdevice.GpsReceiver;
import unnamed.DeviceSearchState;

/**
 * Map menu "найти меня", external GPS: the search finds the Bluetooth receiver stand-in, the user picks it,
 * the map is centred on its $GPRMC fix; the next time the saved receiver is offered. Also holds the helpers
 * of the other find-me tests.
 */
public class FindMeBluetoothTest {
    @Test
    public void findsTheReceiverAndCentresTheMapOnItsFix() throws Exception {
        startAir();
        GpsReceiver.startInNewStack();
        position("51.5007", "-0.1246"); // west of Greenwich
        Phone.startAtGrid();
        MapTest.openMap();
        findMe();
        Phone.key(Phone.FIRE); // "внешний", no saved receiver yet: a search
        Phone.waitText("EmuDevice");
        Phone.key(Phone.FIRE);
        MapTest.waitForMap();
        assertCentre(51.5007, -0.1246);
        assertEquals(1, Phone.recordInt(26));
        assertTrue(Phone.record(27).startsWith("btspp://"));

        position("-22.9068", "-43.1729");
        findMe();
        Phone.key(Phone.FIRE);
        assertTrue(Phone.message().contains("сохраненному"));
        Phone.key(Phone.STAR); // "сохраненное"
        MapTest.waitForMap();
        assertCentre(-22.9068, -43.1729);
    }

    /** BlueCove's emulated air in this JVM (inquiries of 1 s); threads without a stack get the test thread's. */
    static void startAir() throws Exception {
        File config = File.createTempFile("emu", ".properties");
        FileWriter writer = new FileWriter(config);
        writer.write("deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n");
        writer.close();
        System.setProperty("bluecove.emulator.properties", config.getPath());
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    /** The position both GPS stand-ins report; null for none. */
    static void position(String latitude, String longitude) {
        if (latitude == null) {
            System.clearProperty("stub.gps.latitude");
            System.clearProperty("stub.gps.longitude");
        } else {
            System.setProperty("stub.gps.latitude", latitude);
            System.setProperty("stub.gps.longitude", longitude);
        }
    }

    /** Map menu '*', "найти меня": the device type list. */
    static void findMe() {
        Phone.overlay(7, null);
        Phone.waitText("внешний");
        assertTrue(Phone.current() instanceof DeviceSearchState);
    }

    /** Leaves the map ('#' saves its centre in records 15 and 16), checks the centre, opens the map again. */
    static void assertCentre(double latitude, double longitude) {
        MapTest.leave();
        assertEquals(latitude, MapTest.record(15), 0.05);
        assertEquals(longitude, MapTest.record(16), 0.05);
        Phone.key(Phone.FIRE);
        MapTest.waitForMap();
    }
}
