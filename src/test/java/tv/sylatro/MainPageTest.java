package tv.sylatro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import dtvserver.DtvServer;
import unnamed.DtvPageState;
import unnamed.ImageCache;
import unnamed.Screen;

/**
 * The main page 555 with its icons, kept in the page cache under its version and shown from the caches at the next
 * start; Update.php after six hours keeps it while main_menu_version matches and drops it when that changes.
 */
public class MainPageTest {
    @Test
    public void mainPageIsCachedUnderItsVersionUntilUpdateReportsAnother() throws Exception {
        Startup.registerAndExit();
        Phone.restart();
        assertEquals("555", Phone.request("DTVPage.php").params.get("obj"));
        Phone.waitGrid();
        assertEquals(9, Phone.count("GetInterfaceImage.php"));
        assertNull(Screen.display.menu); // a grid page draws its tiles itself: no list menu on screen
        Startup.exitWith(Phone.HASH);
        assertEquals("3", cachedMainPageVersion());

        Phone.restart(); // page and icons from the caches, no update check (record 21 is fresh)
        Phone.waitGrid();
        Startup.exitWith(Phone.HASH);
        assertEquals(1, Phone.count("DTVPage.php"));
        assertEquals(9, Phone.count("GetInterfaceImage.php"));
        assertEquals(0, Phone.count("Update.php"));

        Startup.ageUpdateTime(); // Update.php answers main_menu_version=3: the cached page stays
        Phone.restart();
        Phone.waitGrid();
        Startup.exitWith(Phone.HASH);
        assertEquals("1", Phone.request("Update.php").params.get("adblock"));
        assertEquals("1.0.1", Phone.record(19));
        assertTrue(System.currentTimeMillis() - Long.parseLong(Phone.record(21)) < 60000);
        assertEquals(1, Phone.count("DTVPage.php"));

        Path content = Files.createTempFile("content", ".txt"); // the server's main menu moves to version 4
        Files.write(content, new String(Files.readAllBytes(Paths.get("stubs/dtvserver/content.txt")), UTF_8)
                .replace("version=3", "version=4").getBytes(UTF_8));
        Phone.server.stop();
        Phone.server = DtvServer.start(0, content.toString());
        System.setProperty("http.proxyPort", Integer.toString(Phone.server.port()));
        Startup.ageUpdateTime();
        Phone.restart();
        Phone.waitGrid();
        Startup.exitWith(Phone.HASH);
        assertEquals(1, Phone.count("Update.php"));
        assertEquals("555", Phone.request("DTVPage.php").params.get("obj"));
        assertEquals("4", cachedMainPageVersion());
    }

    /** The label (page version) of the main page in the "dtvpage" cache, read while the app is not running. */
    private static String cachedMainPageVersion() {
        ImageCache pages = new ImageCache("dtvpage");
        assertTrue(pages.open());
        int i = pages.indexOf(DtvPageState.buildCacheKey("555", null, null));
        pages.store();
        return i == -1 ? null : pages.getLabel(i);
    }
}
