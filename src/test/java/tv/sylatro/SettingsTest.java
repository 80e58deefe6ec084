package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import unnamed.ListMenu;
import unnamed.Screen;

/**
 * Settings (grid overlay 0): a value out of range, as typed, is refused; saved into records 10, 14, 12, 11 and 13 and
 * shown again; sent with a camera picture request.
 */
public class SettingsTest {
    @Test
    public void editSaveAndSendTheSettings() throws Exception {
        Phone.startAtGrid();
        Phone.overlay(0, null);
        ListMenu settings = Screen.display.menu;
        // fields: 1 period, 3 brightness (0..100), 5 quality (20..100); 7 jpg, 8 png; 10 coordinates on, 11 off
        edit(1, "10");
        // 300 is past brightness's upper bound, so the first save below is refused and the same
        // menu stays.
        edit(3, "300");
        edit(5, "70");
        // FIRE ticks the png box (8) and then coordinates on (10); after the save these appear as
        // record 11 = 1 and record 13 true.
        Phone.select(8);
        Phone.key(Phone.FIRE);
        Phone.select(10);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        assertSame(settings, Screen.display.menu);
        edit(3, "80");
        // Brightness is now valid but quality 276 is out of 20..100, so this save is refused as
        // well.
        edit(5, "276");
        Phone.key(Phone.LEFT_SOFT);
        assertSame(settings, Screen.display.menu);
        // Record 10 still holds 5, not the 10 typed, so a refused save writes no field at all.
        assertEquals(5, Phone.recordInt(10));
        edit(5, "70");
        Phone.key(Phone.LEFT_SOFT);
        // Only a successful save closes the menu, which is what ends this wait.
        Phone.waitFor(() -> Screen.display.menu == null);
        assertEquals(10, Phone.recordInt(10));
        assertEquals(80, Phone.recordByte(14));
        assertEquals(70, Phone.recordByte(12));
        assertEquals(1, Phone.recordByte(11));
        assertTrue(Phone.recordBoolean(13));

        Phone.overlay(0, null);
        ListMenu again = Screen.display.menu;
        // The reopened menu must show the period, brightness and quality saved above.
        assertEquals("10 80 70", again.getItemText(1) + " " + again.getItemText(3) + " " + again.getItemText(5));
        assertTrue(again.isCheckboxChecked(8) && again.isCheckboxChecked(10) && !again.isCheckboxChecked(11));
        Phone.key(Phone.HASH);
        Phone.waitFor(() -> Screen.display.menu == null);

        Phone.openTile('1', "Тверская, 1");
        Phone.choose("Тверская, 1");
        Map<String, String> picture = Phone.request("GetImageFromInsideCamera.php").params;
        assertEquals("80 70 1", picture.get("bright") + " " + picture.get("cpr") + " " + picture.get("frm"));
    }

    /**
     * Selects the field, opens its text box with FIRE, types the value and confirms with OK.
     */
    private static void edit(int field, String value) throws Exception {
        Phone.select(field);
        Phone.key(Phone.FIRE);
        Phone.textBox(value, "OK");
    }
}
