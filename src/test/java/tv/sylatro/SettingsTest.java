package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.junit.Test;

import unnamed.ListMenu;
import unnamed.MainCanvas;
import unnamed.Screen;

/** Settings (grid overlay 0): a value out of range is refused; saved into records 10, 14, 12, 11; sent with a camera picture request. */
public class SettingsTest {
    @Test
    public void editSaveAndSendTheSettings() throws Exception {
        Pages.startAtMainPage();
        Pages.overlay(0);
        ListMenu settings = Screen.display.menu;
        // fields: 1 period, 3 brightness, 5 quality (20..100); 7 jpg, 8 png
        edit(1, "10");
        edit(3, "80");
        edit(5, "10");
        Pages.select(8);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        assertSame(settings, Screen.display.menu);
        assertEquals(5, MainCanvas.loadInt("general", 10));
        edit(5, "70");
        Phone.key(Phone.LEFT_SOFT);
        assertNull(Screen.display.menu);
        assertEquals(10, MainCanvas.loadInt("general", 10));
        assertEquals(80, MainCanvas.loadByte("general", 14));
        assertEquals(70, MainCanvas.loadByte("general", 12));
        assertEquals(1, MainCanvas.loadByte("general", 11));

        Phone.key('1');
        Pages.open("Тверская, 1");
        Map<String, String> picture = Phone.request("GetImageFromInsideCamera.php").params;
        assertEquals("80 70 1", picture.get("bright") + " " + picture.get("cpr") + " " + picture.get("frm"));
    }

    private static void edit(int field, String value) throws Exception {
        Pages.select(field);
        Phone.key(Phone.FIRE);
        Pages.textBox(value, "OK");
    }
}
