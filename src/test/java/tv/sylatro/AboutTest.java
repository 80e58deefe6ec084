package tv.sylatro;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import unnamed.MainCanvas;

/** About the service and "обновить приложение" in the grid overlay; URL, link and phone items hand their URL to platformRequest. */
public class AboutTest {
    @Test
    public void aboutUpdateAndExternalUrls() throws Exception {
        Pages.startAtMainPage();
        Pages.capturePlatformRequests();
        Phone.key(Phone.STAR);
        assertEquals("настройки\nсменить регион\nпосоветовать SampleApp другу\nО сервисе\n", Phone.menuText());
        Pages.select(3);
        Phone.key(Phone.FIRE);
        Pages.waitText("Камеры, каналы");
        assertEquals("1400", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.HASH);
        Pages.waitGrid();

        // record 19: the midlet version Update.php reported (the update check runs at a start six hours later)
        MainCanvas.saveString("general", 19, "3.05");
        Phone.key(Phone.STAR);
        assertEquals("настройки\nсменить регион\nпосоветовать SampleApp другу\nО сервисе\nобновить приложение\n", Phone.menuText());
        Pages.select(4);
        Phone.key(Phone.FIRE);

        Phone.key('6');
        Pages.open("http://wap.example/");
        Pages.open("Новости на сайте");
        Pages.open("Справочная: +7 495 000-00-00");
        Phone.pause(300);
        assertEquals(Arrays.asList("http://wap.example", "http://wap.example/", "http://wap.example/news", "tel:+74950000000"),
                Pages.platformRequests);
    }
}
