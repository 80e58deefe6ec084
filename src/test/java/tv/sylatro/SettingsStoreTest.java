package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** A "general" store of version 3.00 is migrated step by step to 3.04; one of an older format is recreated. */
public class SettingsStoreTest {
    @Test
    public void olderStoresAreMigratedOrRecreated() throws Exception {
        Startup.registerAndExit();
        String pin = Phone.record(3);
        Phone.setRecord(2, "3.00");
        Phone.setRecord(18, "1111"); // 3.00 kept a new pin here, the one it replaces in record 3
        Phone.setRecord(24, "x");
        Phone.setRecord(25, "");
        Phone.setRecord(26, 0);
        Phone.setRecord(27, "dev");
        Phone.restart();
        assertEquals("1111 " + pin, Phone.params(Phone.request("DTVPage.php"), "pin old_pin")); // 3.00 -> 3.02: record 3 -> 23, 18 -> 3
        Phone.waitGrid();
        Startup.exitWith(Phone.HASH);
        assertEquals("3.04", Phone.record(2));
        assertEquals("1111", Phone.record(3));
        assertEquals("", Phone.record(24));
        assertEquals("/", Phone.record(25));
        assertEquals(-1, Phone.recordInt(26));
        assertEquals("", Phone.record(27));

        Phone.setRecord(1, 1); // store format 1: deleted and created anew, so registration again
        Phone.restart();
        Phone.waitText("На главную");
        assertEquals(2, Phone.count("RegistrateNewUser.php"));
        assertEquals(2, Phone.recordInt(1));
        assertNotEquals(pin, Phone.record(3));
    }
}
