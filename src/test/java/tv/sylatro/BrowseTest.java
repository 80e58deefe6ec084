package tv.sylatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import unnamed.ListMenu;
import unnamed.MainCanvas;
import unnamed.MapState;
import unnamed.Screen;

/**
 * Browsing: page images loaded one after another and kept in "dtvimage", a banner's dtvadvlink, a link, back
 * ('#' and right soft), '*' to the main menu, a script redirect, and a placeholder page that loads on show.
 */
public class BrowseTest {
    @Test
    public void browsePages() throws Exception {
        Pages.startAtMainPage();
        Phone.key('1');
        Pages.waitText("Тверская, 1");
        final ListMenu cameras = Screen.display.menu;
        // items: 0 header, 1 page image city_view, 2-4 cameras, 5 banner (dtvadvlink 1400), 6-7 links
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Pages.image(cameras, 5) != null; } });
        assertNotNull(Pages.image(cameras, 1));
        assertEquals("city_view", Phone.request("GetImageOnPage.php").params.get("obj"));
        assertArrayEquals(Phone.request("GetImageOnPage.php").replyBody, MainCanvas.getDtvImages().get("city_view"));

        Pages.select(5);
        Phone.key(Phone.FIRE);
        Pages.waitText("Камеры, каналы");
        assertEquals("1400", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.HASH);
        Pages.waitText("Тверская, 1");
        // shown again: the banner is fetched again, the page image comes from the cache
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.count("Banner.php") == 2; } });
        assertEquals(1, Phone.count("GetImageOnPage.php"));

        Pages.open("О камерах");
        Pages.waitText("Внутренние камеры");
        assertEquals("1405", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.RIGHT_SOFT);
        Pages.waitText("Тверская, 1");
        Phone.key(Phone.STAR);
        Pages.waitGrid();

        Phone.key('6');
        Pages.open("Переход по сценарию");
        Pages.waitText("Камеры, каналы");
        assertEquals("{version=3.04, pin=" + Phone.record(3) + ", platform=MicroEmulator-2.0, obj=1400, from=1010}",
                Phone.request("DTVPage.php").params.toString());
        // the page that redirected is not in the history
        Phone.key(Phone.HASH);
        Pages.waitText("Переход по сценарию");

        // the map's "помощь" pushes a placeholder page for 1404; back skips it
        Phone.key(Phone.HASH);
        Pages.waitGrid();
        Phone.key('3');
        Pages.open("Карта");
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.current() instanceof MapState; } });
        Phone.key(Phone.STAR);
        Pages.open("помощь");
        Pages.waitText("Карта: 3 ближе");
        assertEquals("1404", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.HASH);
        Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.current() instanceof MapState; } });
    }
}
