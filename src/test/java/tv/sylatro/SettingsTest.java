package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.junit.Test;

import unnamed.ListMenu;
import unnamed.Screen;

/** Settings (grid overlay 0): a value out of range is refused; saved into records 10, 14, 12, 11; sent with a camera picture request. */
public class SettingsTest {
    @Test
    public void editSaveAndSendTheSettings() throws Exception {
        Phone.startAtGrid();
        Phone.overlay(0, null);
        ListMenu settings = Screen.display.menu;
        // fields: 1 period, 3 brightness, 5 quality (20..100); 7 jpg, 8 png
        edit(1, "10");
        edit(3, "80");
        edit(5, "10");
        Phone.select(8);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        assertSame(settings, Screen.display.menu);
        assertEquals(5, Phone.recordInt(10));
        edit(5, "70");
        Phone.key(Phone.LEFT_SOFT);
        assertNull(Screen.display.menu);
        assertEquals(10, Phone.recordInt(10));
        assertEquals(80, Phone.recordByte(14));
        assertEquals(70, Phone.recordByte(12));
        assertEquals(1, Phone.recordByte(11));

        Phone.key('1');
        Phone.choose("Тверская, 1");
        Map<String, String> picture = Phone.request("GetImageFromInsideCamera.php").params;
        assertEquals("80 70 1", picture.get("bright") + " " + picture.get("cpr") + " " + picture.get("frm"));
    }

    private static void edit(int field, String value) throws Exception {
        Phone.select(field);
        Phone.key(Phone.FIRE);
        Phone.textBox(value, "OK");
    }
}
