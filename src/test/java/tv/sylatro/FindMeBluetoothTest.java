package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import gpsdevice.GpsReceiver;
import unnamed.DeviceSearchState;
import unnamed.ListMenu;
import unnamed.MapState;
import unnamed.MessageBox;
import unnamed.Screen;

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
        Phone.start(null);
        openMap();
        findMe();
        Phone.key(Phone.FIRE); // "внешний", no saved receiver yet: a search
        waitForMenu("EmuDevice");
        Phone.key(Phone.FIRE);
        waitForMap();
        assertCentre(51.5007, -0.1246);
        assertEquals(1, Phone.recordInt(26));
        assertTrue(Phone.record(27).startsWith("btspp://"));

        position("-22.9068", "-43.1729");
        findMe();
        Phone.key(Phone.FIRE);
        assertTrue(waitForAlert().indexOf("сохраненному") >= 0);
        Phone.key(Phone.STAR); // "сохраненное"
        waitForMap();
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

    /** From the first start to the map: the main page, tile 3 "Карта" (page 1003), its map item. */
    static void openMap() {
        waitForMenu("На главную");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.count("GetInterfaceImage.php") == 9; } });
        Phone.key('3');
        waitForMenu("Кремль");
        Phone.key(Phone.FIRE);
        waitForMap();
    }

    /** Map menu '*', "найти меня": the device type list. */
    static void findMe() {
        Phone.key(Phone.STAR);
        waitForMenu("найти меня");
        for (int i = 0; i < 7; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        waitForMenu("внешний");
        assertTrue(Phone.current() instanceof DeviceSearchState);
    }

    static void waitForMenu(final String text) {
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Screen.display.menu != null && Phone.menuText().indexOf(text) >= 0; } });
    }

    static void waitForMap() {
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.current() instanceof MapState; } });
    }

    /** Waits for an alert (message box) and returns its text. */
    static String waitForAlert() throws Exception {
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.shown() instanceof MessageBox; } });
        Field content = MessageBox.class.getDeclaredField("content");
        content.setAccessible(true);
        return ((ListMenu) content.get(Phone.shown())).getItemText(0);
    }

    /** Leaves the map ('#' saves its centre in records 15 and 16), checks the centre, opens the map again. */
    static void assertCentre(double latitude, double longitude) {
        Phone.key(Phone.HASH);
        Phone.waitFor(new Phone.Condition() { public boolean met() { return !(Phone.current() instanceof MapState); } });
        Phone.pause(500); // the test's reads of "general" must not meet the app's writes
        assertEquals(latitude, Double.parseDouble(Phone.record(15)), 0.05);
        assertEquals(longitude, Double.parseDouble(Phone.record(16)), 0.05);
        Phone.key(Phone.FIRE);
        waitForMap();
    }
}
