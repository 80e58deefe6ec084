package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.sylatro.MapTest.waitTile;

import java.util.Map;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.MapState;
import unnamed.Screen;

/**
 * Map error paths: an empty bus search, a failed tile and its Google fallback, and zooming fully
 * out, leaving and reopening the map, which used to end the app.
 */
public class MapErrorsTest {
    @Test
    public void emptySearchFailedTileAndFullZoomOut() throws Exception {
        Phone.startAtGrid();
        MapTest.openMap();
        waitTile(8, 155, 80);

        // bus search for a route the server does not know: an empty result list, then back to the map
        Phone.overlay(3, null);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitText("Маршрут");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.textBox("99", "OK");
        Phone.key(Phone.LEFT_SOFT);
        Map<String, String> search = Phone.request("GetGPSObjects.php").params;
        assertEquals("8", search.get("type"));
        assertEquals("99", search.get("key"));
        Phone.waitFor(() -> Screen.display.menu != null && Screen.display.menu.itemCount == 0);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Screen.display.menu == null);
        assertEquals(1, Phone.count("GetGPSObjects.php"));

        // '1' nine times: zoom 19, the whole world in one tile (Level 0)
        for (int i = 0; i < 9; i++) {
            Phone.key('1');
        }
        waitTile(0, 0, 0);
        // at the right edge the tile past the world is asked for: the server has none (404), Google's static map is asked
        for (int i = 0; i < 6; i++) {
            Phone.key(Phone.RIGHT);
        }
        waitTile(0, 1, 0);
        Map<String, String> google = Phone.request("staticmap").params;
        assertEquals("0.00000000,360.00000000", google.get("center"));
        assertEquals("0", google.get("zoom"));
        assertEquals("256x256", google.get("size"));

        MapTest.leave();
        assertEquals(0, Phone.recordInt(17));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> MapTest.tiles(0, 0, 0) == 2);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof DtvMIDlet);
        assertTrue(Phone.current() instanceof MapState);
    }
}
