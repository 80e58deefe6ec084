package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dtvserver.DtvServer;
import unnamed.Screen;

/** Pay by SMS: paid page 1007 answers 402 with the payment page; the billing stand-in never confirms a payment. */
public class PayBySmsTest {
    private static final String ASK = "СМС с оплатой была уже отправлена, но платеж пока не подтвержден. Хотите послать СМС еще раз?";

    @Test
    public void paysAndAsksAgainWhileThePaymentIsPending() throws Exception {
        Screen grid = Phone.startAtGrid();
        String pin = Phone.record(3);
        Phone.openTile('7', "активировать");
        assertEquals("", Phone.record(24));
        Phone.choose("активировать");
        assertEquals(pin, Phone.request("GetPaid.php").params.get("pin"));
        assertEquals("7555\tDTV " + pin + "\n", SmsTest.outbox());
        long sent = Long.parseLong(Phone.record(24));
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);

        // GetPaid.php answers 402 (unpaid) while the payment is pending: the app asks; "нет" stays on the grid
        assertEquals(ASK, Phone.message());
        Phone.key(Phone.RIGHT_SOFT);
        SmsTest.waitForScreen(grid);
        assertEquals(Long.toString(sent), Phone.record(24));
        // the paid page again: asked again; "да" shows the payment page
        Phone.key('7');
        assertEquals(ASK, Phone.message());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitText("активировать");
        assertNotSame(grid, Phone.current());

        // a failed payment SMS shows the app's box; nothing is claimed
        System.clearProperty("stub.sms.outbox");
        Phone.choose("активировать");
        assertEquals("Не удалось отправить СМС для оплаты", Phone.message());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitText("активировать");
        assertEquals(1, Phone.count("GetPaid.php"));
        for (DtvServer.Request r : Phone.server.requests()) {
            if ("1007".equals(r.params.get("obj"))) {
                assertEquals("402", r.replyHeaders.get("error_code"));
            }
        }
    }
}
