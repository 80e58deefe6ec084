package tv.sylatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import unnamed.ListMenu;
import unnamed.MainCanvas;
import unnamed.Screen;
import unnamed.WrappedText;

/**
 * Browsing: page images loaded one after another and kept in "dtvimage", a banner's dtvadvlink, a link, back
 * ('#' and right soft), '*' to the main menu, a script redirect, and a placeholder page that loads on show.
 */
public class BrowseTest {
    @Test
    public void browsePages() throws Exception {
        Phone.startAtGrid();
        Phone.openTile('1', "Тверская, 1");
        final ListMenu cameras = Screen.display.menu;
        // items: 0 header, 1 page image city_view, 2-4 cameras, 5 banner (dtvadvlink 1400), 6-7 links
        Phone.waitFor(() -> image(cameras, 5) != null);
        assertNotNull(image(cameras, 1));
        assertEquals("city_view", Phone.request("GetImageOnPage.php").params.get("obj"));
        assertArrayEquals(Phone.request("GetImageOnPage.php").replyBody, MainCanvas.getDtvImages().get("city_view"));

        Phone.select(5);
        Phone.key(Phone.FIRE);
        Phone.waitText("Камеры, каналы");
        assertEquals("1400", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.HASH);
        Phone.waitText("Тверская, 1");
        // shown again: the banner is fetched again, the page image comes from the cache
        Phone.waitFor(() -> Phone.count("Banner.php") == 2);
        assertEquals(1, Phone.count("GetImageOnPage.php"));

        Phone.choose("О камерах");
        Phone.waitText("Внутренние камеры");
        assertEquals("1405", Phone.request("DTVPage.php").params.get("obj"));
        // a page without pictures lays out its waiting text "загрузка" twice on show: still one line
        assertEquals(Font.getFont(0, 0, 0).getHeight(), ((WrappedText) Phone.field(Phone.current(), "waitingView")).getTextHeight());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitText("Тверская, 1");
        Phone.key(Phone.STAR);
        Phone.waitGrid();

        Phone.openTile('6', "Переход по сценарию");
        Phone.choose("Переход по сценарию");
        Phone.waitText("Камеры, каналы");
        assertEquals("{version=3.04, pin=" + Phone.record(3) + ", platform=MicroEmulator-2.0, obj=1400, from=1010}",
                Phone.request("DTVPage.php").params.toString());
        // the page that redirected is not in the history
        Phone.key(Phone.HASH);
        Phone.waitText("Переход по сценарию");

        // the map's "помощь" pushes a placeholder page for 1404; back skips it
        Phone.key(Phone.HASH);
        Phone.waitGrid();
        Phone.openTile('3', "Карта");
        Phone.choose("Карта");
        MapTest.waitForMap();
        Phone.key(Phone.STAR);
        Phone.choose("помощь");
        Phone.waitText("Карта: 3 ближе");
        assertEquals("1404", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.HASH);
        MapTest.waitForMap();
    }

    /** The picture an image item of the list holds; null while it shows its placeholder. */
    private static Object image(ListMenu menu, int item) {
        return ((Object[]) Phone.field(menu, "images"))[((int[]) Phone.field(menu, "itemIndex"))[item]];
    }
}
