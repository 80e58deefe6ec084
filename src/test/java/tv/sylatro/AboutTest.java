package tv.sylatro;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** About the service and "обновить приложение" in the grid overlay; URL, link and phone items hand their URL to platformRequest. */
public class AboutTest {
    @Test
    public void aboutUpdateAndExternalUrls() throws Exception {
        Phone.startAtGrid();
        List<String> platformRequests = capturePlatformRequests();
        Phone.overlay(3, "настройки\nсменить регион\nпосоветовать SampleApp другу\nО сервисе\n");
        Phone.waitText("Камеры, каналы");
        assertEquals("1400", Phone.request("DTVPage.php").params.get("obj"));
        Phone.key(Phone.HASH);
        Phone.waitGrid();

        // record 19: the midlet version Update.php reported (the update check runs at a start six hours later)
        Phone.setRecord(19, "3.05");
        Phone.overlay(4, "настройки\nсменить регион\nпосоветовать SampleApp другу\nО сервисе\nобновить приложение\n");

        Phone.openTile('6', "http://wap.example/");
        Phone.choose("http://wap.example/");
        Phone.choose("Новости на сайте");
        Phone.choose("Справочная: +7 495 000-00-00");
        Phone.waitFor(() -> platformRequests.size() == 4);
        assertEquals(Arrays.asList("http://wap.example", "http://wap.example/", "http://wap.example/news", "tel:+74950000000"),
                platformRequests);
    }

    /** Records each URL the MIDlet hands to platformRequest from now on; the emulator then handles it as before. */
    private static List<String> capturePlatformRequests() {
        List<String> urls = new Vector<String>();
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(AboutTest.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        urls.add((String) args[0]);
                    }
                    return method.invoke(emulator, args);
                }));
        return urls;
    }
}
