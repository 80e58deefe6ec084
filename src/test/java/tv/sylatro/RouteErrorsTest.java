package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.DtvPageState;
import unnamed.RouteStopsPage;

/** Route screen error paths: a route with no stops, and requests the server answers with an error. */
public class RouteErrorsTest {
    private static final String NO_STOPS = "нет данных об остановках";

    @Test
    public void emptyRouteShowsItsNoticeAndFailedRequestsShowTheirMessageWhilePollingGoesOn() throws Exception {
        Phone.startAtGrid();
        Phone.openTile('4', "Автобус 12");

        // route 9 has no stops: the bus reply and each timer redraw draw the notice, the app goes on
        Routes.open("Автобус 9 (новый)");
        Phone.waitFor(() -> Routes.requests().size() == 2 && Routes.field("busIds") != null);
        assertEquals("9 1 0", Routes.params(Routes.requests().get(1)));
        Phone.waitFor(() -> Routes.drawnAtTop(NO_STOPS, 0x0000ff));
        Routes.ticks(4, null);
        Phone.waitFor(() -> Routes.drawnAtTop(NO_STOPS, 0x0000ff));
        Phone.key(Phone.HASH);
        Phone.waitFor(() -> Phone.current() instanceof DtvPageState);

        // route 404 is unknown to the server (error_code 404): its message is drawn, its stop list is asked for again
        Routes.open("Снятый маршрут");
        Phone.waitFor(() -> Routes.requests().size() == 3);
        assertEquals("404 0 0", Routes.params(Routes.requests().get(2)));
        assertEquals("404", Routes.requests().get(2).replyHeaders.get("error_code"));
        Phone.waitFor(() -> Routes.drawnAtTop("OK 404", 0xff0000));
        Routes.ticks(4, null);
        Phone.waitFor(() -> Routes.drawnAtTop(NO_STOPS, 0x0000ff));
        assertTrue(Phone.current() instanceof RouteStopsPage);
        Routes.ticks(20, () -> Routes.requests().size() == 4);
        assertEquals(4, Routes.requests().size());
        assertEquals("404 0 0", Routes.params(Routes.requests().get(3))); // the stop list asked for again
        Phone.waitFor(() -> Routes.drawnAtTop("OK 404", 0xff0000));
    }
}
