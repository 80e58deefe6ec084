package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.sylatro.Phone.params;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import dtvserver.DtvServer;
import unnamed.DtvPageState;
import unnamed.PicturePlayerState;

/**
 * '3' (or overlay item 1) on a camera picture opens the picture player: the tiles of one snapshot load
 * (picid carried), '3'/'1' zoom, arrows pan, '0' takes a new snapshot, '#' goes back; outside cameras and
 * channels ask for their own snapshots.
 */
public class PicturePlayerTest {
    static final String TILE = "GetTiledImageFromCamera2.php";

    @Test
    public void loadsZoomsPansAndRefreshesTheTiledPicture() throws Exception {
        Phone.startAtGrid();
        Phone.openTile('1', "Тверская, 1");
        Phone.key(Phone.FIRE);
        CameraPictureTest.showsPicture(CameraPictureTest.INSIDE, 1);
        Phone.key('3');
        // zoom 1 on a 176-wide screen: 256 px, all 2x2 tiles visible; the screen's top left is picture (40, 24)
        List<DtvServer.Request> tiles = tiles(4);
        assertTrue(Phone.current() instanceof PicturePlayerState);
        String picid = tiles.get(0).replyHeaders.get("picid");
        assertEquals("cam1 cam1 null 1 0 0", params(tiles.get(0), "camid channelid picid zoom x y"));
        assertEquals(picid + " " + picid + " " + picid, tiles.get(1).params.get("picid") + " " + tiles.get(2).params.get("picid")
                + " " + tiles.get(3).params.get("picid"));
        assertEquals("0 1|1 0|1 1", params(tiles.get(1), "x y") + "|" + params(tiles.get(2), "x y") + "|" + params(tiles.get(3), "x y"));
        waitShows(tiles.get(0).replyBody, -40, -24);

        Phone.key('3');
        tiles = tiles(8);
        assertEquals(picid + " 2 1 1", params(tiles.get(4), "picid zoom x y"));
        assertEquals("2 2", params(tiles.get(7), "x y"));
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.RIGHT);
        }
        tiles = tiles(10);
        assertEquals("2 3 1|3 2", params(tiles.get(8), "zoom x y") + "|" + params(tiles.get(9), "x y"));
        Phone.key('1');
        Phone.pause(1000);
        assertEquals("zoom 1 keeps its tiles", 10, Phone.count(TILE));
        // the point under the view box stays put: the screen's top left is now picture (80, 23)
        waitShows(tiles.get(0).replyBody, -80, -23);

        Phone.key('0');
        tiles = tiles(14);
        assertNull(tiles.get(10).params.get("picid"));
        String snapshot = tiles.get(10).replyHeaders.get("picid");
        assertFalse(picid.equals(snapshot));
        assertEquals(snapshot + " 1", params(tiles.get(13), "picid zoom"));
        Phone.key(Phone.HASH);
        Phone.waitText("Тверская, 1");
        assertTrue(Phone.current() instanceof DtvPageState);

        Phone.select("Улица 7");
        Phone.key(Phone.FIRE);
        CameraPictureTest.showsPicture("GetImageFromOutsideCamera.php", 1);
        Phone.overlay(1, null);
        assertEquals("7007 out7 null null", params(tiles(18).get(14), "camid url channelid picid"));
        Phone.key(Phone.HASH);
        Phone.waitText("Улица 7");

        Phone.key(Phone.STAR);
        Phone.openTile('2', "Новости");
        Phone.key(Phone.FIRE);
        DtvServer.Request channel = CameraPictureTest.showsPicture("MobileChannel.php", 1);
        Phone.key('3');
        assertEquals("null ch1;" + channel.replyHeaders.get("imageindex"), params(tiles(22).get(18), "camid channelid"));

        // with the server gone each tile fails: it gets the error picture and the chain goes on to the last tile
        Phone.server.stop();
        Phone.key('0');
        waitShows(Files.readAllBytes(Paths.get("src/main/resources/error.png")), 88, 104);
    }

    /** Waits until n tile requests have come, and for the app to have handled the last one. */
    static List<DtvServer.Request> tiles(final int n) {
        Phone.waitFor(() -> Phone.count(TILE) >= n);
        Phone.pause(300);
        return Phone.requests(TILE);
    }

    static void waitShows(final byte[] picture, final int left, final int top) {
        Phone.waitFor(() -> CameraPictureTest.shows(picture, left, top));
    }
}
