package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dtvserver.DtvServer;
import unnamed.DtvPageState;
import unnamed.MapState;

/**
 * The map: page 1003 stores 55.75, 37.61 at Level 8; item 14 "Карта" opens the map there,
 * leaving saves its centre, Level and bound; the bound goes to page 1110, whose place opens the map with a marker.
 */
public class MapTest {
    /** From the grid main page to the map: tile 3 "Карта" (page 1003), its map item. */
    static void openMap() {
        Phone.openTile('3', "Кремль");
        Phone.key(Phone.FIRE);
        waitForMap();
    }

    static void waitForMap() {
        Phone.waitFor(() -> Phone.current() instanceof MapState);
    }

    /** Waits for the map tile request of that Level, x and y. */
    static void waitTile(final int level, final int x, final int y) {
        Phone.waitFor(() -> tiles(level, x, y) > 0);
    }

    /** Map tile requests of a Level at x, y (-1: any). */
    static int tiles(int level, int x, int y) {
        int n = 0;
        for (DtvServer.Request r : Phone.server.requests()) {
            n += r.script.equals("GetMapTile2.php") && r.params.get("Level").equals("" + level)
                    && (x < 0 || r.params.get("x").equals("" + x)) && (y < 0 || r.params.get("y").equals("" + y)) ? 1 : 0;
        }
        return n;
    }

    /** '#' on the map: back to the page it came from. */
    static void leave() {
        Phone.key(Phone.HASH);
        Phone.waitFor(() -> Phone.current() instanceof DtvPageState);
    }

    /** Record 15 (latitude) or 16 (longitude) of "general" as a number. */
    static double record(int id) {
        return Double.parseDouble(Phone.record(id));
    }

    @Test
    public void opensPansZoomsLeavesAndShowsAPlace() throws Exception {
        Phone.startAtGrid();
        Phone.openTile('3', "Объекты на карте");
        assertEquals("55.75", Phone.record(15));
        assertEquals("37.61", Phone.record(16));
        assertEquals(8, Phone.recordInt(17));

        Phone.key(Phone.FIRE);
        waitTile(8, 155, 80);
        assertTrue(Phone.current() instanceof MapState);
        for (int x = 154; x <= 155; x++) {
            for (int y = 79; y <= 80; y++) {
                assertEquals(1, tiles(8, x, y));
            }
        }
        assertEquals(4, Phone.count("GetMapTile2.php"));
        leave();
        // the centre the map opened on, back through xToString/yToString: lonToX("37.61") = 39614, latToY("55.75") = 20488
        assertEquals("55.75184939", Phone.record(15));
        assertEquals("37.60620117", Phone.record(16));
        assertEquals(8, Phone.recordInt(17));

        // "Объекты на карте" has an empty bound: the screen's bound saved by the map goes instead
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitText("Парк Горького");
        DtvServer.Request page = Phone.request("DTVPage.php");
        assertEquals("1110", page.params.get("obj"));
        assertEquals(DtvPageState.DEFAULT_BOUND, page.params.get("bound"));
        assertEquals("56.07203547,37.12280273:55.43213030,38.08410645", page.params.get("bound"));
        assertEquals("Кремль\nПарк Горького\nТверская улица\n", Phone.menuText());

        // a place (item 16): the map at its zoom 4 (Level 15), centred on it, its marker image asked for
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.count("GetInterfaceImage.php") == 10);
        assertEquals("marker_red", Phone.request("GetInterfaceImage.php").params.get("id"));
        waitTile(15, -1, -1);
        leave();
        assertEquals(55.7520, record(15), 0.0001);
        assertEquals(37.6175, record(16), 0.0001);
        assertEquals(15, Phone.recordInt(17));

        // '1' zooms out, FIRE and '3' zoom in; arrows pan
        Phone.key(Phone.FIRE);
        Phone.key('1');
        waitTile(14, -1, -1);
        Phone.key(Phone.FIRE);
        Phone.key('3');
        waitTile(16, -1, -1);
        for (int i = 0; i < 8; i++) {
            Phone.key(Phone.LEFT);
            Phone.key(Phone.UP);
        }
        leave();
        assertEquals(16, Phone.recordInt(17));
        // 6 of the 8 steps each way scroll the map by 23 px: 138 px north-west
        assertTrue(record(15) > 55.7520 + 0.001);
        assertTrue(record(16) < 37.6175 - 0.002);
    }
}
