package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.sylatro.MapTest.record;
import static tv.sylatro.MapTest.waitTile;

import java.util.Map;

import org.junit.Test;

import unnamed.DtvPageState;

/**
 * The map menu: traffic, Google search, address search, objects on the map, a city, help.
 */
public class MapMenuTest {
    @Test
    public void menuEntriesDoTheirJobs() throws Exception {
        Phone.startAtGrid();
        MapTest.openMap();
        waitTile(8, 155, 80);

        assertTrue(Phone.recordBoolean(9));
        Phone.overlay(0, null);
        Phone.key(Phone.STAR);
        Phone.waitText("показать пробки\nувеличить (3)\n");
        assertFalse(Phone.recordBoolean(9));
        Phone.key(Phone.HASH);

        // Google: the geocoder's answer recentres the map on Pulkovo (tile x 149 at Level 8)
        Phone.overlay(4, null);
        Phone.key(Phone.FIRE);
        Phone.textBox("Пулково", "OK");
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("Пулково", Phone.request("geo").params.get("q"));
        waitTile(8, 149, -1);

        // address search: form, result list, the object's coordinates; the map centred on them
        Phone.overlay(3, null);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.textBox("Кремль", "OK");
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.menuText().equals("Кремль\n"));
        Map<String, String> search = Phone.request("GetGPSObjects.php").params;
        assertEquals("5", search.get("type"));
        assertEquals("Кремль", search.get("key"));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.count("GetGPSObjects.php") == 2);
        Map<String, String> object = Phone.request("GetGPSObjects.php").params;
        assertEquals("0", object.get("id"));
        assertEquals("", object.get("house"));
        Phone.waitFor(() -> MapTest.tiles(8, 154, 79) == 2);
        MapTest.leave();
        assertEquals(55.7520, record(15), 0.004);
        assertEquals(37.6175, record(16), 0.006);

        // objects on the map: page 1110 for the current screen
        Phone.key(Phone.FIRE);
        Phone.overlay(5, null);
        Phone.waitText("Парк Горького");
        Map<String, String> objects = Phone.request("DTVPage.php").params;
        assertEquals("1110", objects.get("obj"));
        assertEquals("14948", objects.get("param"));
        assertEquals(DtvPageState.DEFAULT_BOUND, objects.get("bound"));
        assertEquals("Кремль\nПарк Горького\nТверская улица\n", Phone.menuText());
        Phone.key(Phone.HASH);

        // a city from page 1030: the map there at its zoom 8 (Level 11), no marker
        Phone.overlay(6, null);
        Phone.waitText("Новосибирск");
        assertEquals("1030", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        waitTile(11, 1196, 595);
        Phone.pause(500);
        MapTest.leave();
        assertEquals(59.9386, record(15), 0.0005);
        assertEquals(30.3141, record(16), 0.0005);
        assertEquals(9, Phone.count("GetInterfaceImage.php"));

        // help: page 1404
        Phone.key(Phone.HASH);
        Phone.overlay(8, null);
        Phone.waitText("Карта: 3 ближе");
        assertEquals("1404", Phone.request("DTVPage.php").params.get("obj"));
    }
}
