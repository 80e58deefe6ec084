package tv.sylatro;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import dtvserver.DtvServer;

/** PIN update: an answer with error_code 351 carries a new PIN; it is saved, the request re-sent with pin and old_pin, the success clears the old PIN. */
public class PinTest {
    @Test
    public void newPinIsSavedAndTheRequestResent() throws Exception {
        Phone.startAtGrid();
        String oldPin = Phone.record(3);
        Phone.openTile('8', "Страница открыта с новым PIN.");
        List<DtvServer.Request> requests = Phone.server.requests();
        // The refusal and the resend are read as the last two requests, which holds only while
        // nothing else is sent once the page text shows.
        DtvServer.Request refused = requests.get(requests.size() - 2), resent = requests.get(requests.size() - 1);
        String newPin = new String(refused.replyBody, "UTF-8");
        assertEquals("351", refused.replyHeaders.get("error_code"));
        assertEquals("{version=3.04, pin=" + oldPin + ", platform=MicroEmulator-2.0, obj=1008}", refused.params.toString());
        assertEquals("{version=3.04, pin=" + newPin + ", platform=MicroEmulator-2.0, obj=1008, old_pin=" + oldPin + "}",
                resent.params.toString());
        assertEquals(newPin, Phone.record(3));
        assertEquals("", Phone.record(23));

        Phone.key(Phone.HASH);
        Phone.openTile('1', "Тверская, 1");
        // Finding no old_pin here shows the old PIN was used only for the one resend.
        assertEquals("{version=3.04, pin=" + newPin + ", platform=MicroEmulator-2.0, obj=1001}",
                Phone.request("DTVPage.php").params.toString());
    }
}
