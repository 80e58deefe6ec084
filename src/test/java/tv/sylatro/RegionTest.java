package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Screen;

/**
 * Pushed settings: the registration key lands in record 3; change region (grid overlay 1, RoamUser.php) stores
 * server, latitude, longitude and zoom, clears the page cache and recreates the "dtvimage" cache.
 */
public class RegionTest {
    @Test
    public void changeRegion() throws Exception {
        Phone.startAtGrid();
        assertTrue(new String(Phone.request("RegistrateNewUser.php").replyBody, "UTF-8").indexOf(Phone.record(3)) > 0);
        assertEquals("", Phone.record(23));
        assertEquals(1, pagePictures());

        Phone.overlay(1, null);
        Phone.waitText("Регион: Москва");
        assertEquals(Phone.record(3), Phone.request("RoamUser.php").params.get("pin"));
        assertEquals("http://msk.server.example/", Phone.record(4));
        assertEquals("http://msk.server.example/", Screen.display.serverUrl);
        assertEquals(3, Phone.recordByte(8));
        assertEquals("55.75 37.61 11", Phone.record(15) + " " + Phone.record(16) + " " + Phone.recordInt(17));
        // the main page, cached at its first load, is requested again (DTVPage.php so far: 555, 1001, 555)
        Phone.choose("На главную");
        Phone.waitFor(() -> Phone.count("DTVPage.php") == 3);
        assertEquals("555", Phone.request("DTVPage.php").params.get("obj"));
        Phone.waitGrid();
        // the page image is fetched again once, then comes from the new cache
        assertEquals(2, pagePictures());
        assertEquals(2, pagePictures());
    }

    /** Opens the cameras page until its banner (the last image) is fetched, goes back; the page image requests so far. */
    private static int pagePictures() {
        final int banners = Phone.count("Banner.php") + 1;
        Phone.openTile('1', "Тверская, 1");
        Phone.waitFor(() -> Phone.count("Banner.php") == banners);
        Phone.pause(300);
        Phone.key(Phone.HASH);
        Phone.waitGrid();
        return Phone.count("GetImageOnPage.php");
    }
}
