package tv.sylatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import dtvserver.DtvServer;
import unnamed.DtvPageState;
import unnamed.Screen;

/** A route's stops with live bus positions (item 15 on the routes page): polling, scrolling, back and home. */
public class RouteStopsTest {
    @Test
    public void showsStopsAndMovingBusesScrollsAndLeaves() throws Exception {
        Screen main = Phone.startAtGrid();
        Phone.openTile('4', "Автобус 12");

        // stops first (BusFlag 0), then the buses (BusFlag 1), held as the stand-in sent them, each at a stop
        Routes.open("Автобус 12, туда");
        Phone.waitFor(() -> Routes.requests().size() == 2 && Routes.field("busIds") != null);
        List<DtvServer.Request> requests = Routes.requests();
        assertEquals("12 0 0", Routes.params(requests.get(0)));
        assertEquals("12 1 0", Routes.params(requests.get(1)));
        assertArrayEquals(new String[] {"101", "102", "103", "104"}, (String[]) Routes.field("stopNames"));
        List<Object> names = new ArrayList<Object>();
        for (Object stop : (Object[]) Routes.field("stops")) {
            names.add(((String) Phone.field(stop, "text")).trim());
        }
        assertEquals("[Пушкинская, Маяковская, Белорусский вокзал, Савёловская]", names.toString());
        int[] before = positions(requests.get(1));

        // the timer asks again once its count reaches 10000, 10 s of idle half-second ticks: not after 10 ticks (and
        // the canvas's own few), by 20 (ticks are put into the app's queue, so the test needs no 10 s)
        Routes.ticks(10, null);
        Phone.pause(1000);
        assertEquals(2, Routes.requests().size());
        Object old = Routes.field("busIds");
        Routes.ticks(10, () -> Routes.requests().size() == 3);
        assertEquals("12 1 0", Routes.params(Routes.requests().get(2)));
        Phone.waitFor(() -> Routes.field("busIds") != old);
        int[] after = positions(Routes.requests().get(2));
        // two seconds on, the buses are further along the line (only one of the three can have run past the end)
        int further = 0;
        for (int i = 0; i < after.length; i++) {
            further += after[i] > before[i] ? 1 : 0;
        }
        assertTrue(Arrays.toString(before) + " -> " + Arrays.toString(after), further >= 2);

        // back to the routes page, then route 5 (8 stops): UP/DOWN by a step, LEFT/RIGHT by a view, taps on the bar
        Phone.key(Phone.HASH);
        Phone.waitFor(() -> Phone.current() instanceof DtvPageState && Phone.menuText().contains("Автобус 5"));
        Routes.open("Автобус 5");
        Phone.waitFor(() -> Routes.requests().size() == 5 && Routes.field("busIds") != null);
        assertEquals("5 0 0", Routes.params(Routes.requests().get(3)));
        int step = Routes.number("scrollStep"), view = Routes.number("viewHeight"), end = 7 * Routes.number("columnHeight") - view;
        int x = Routes.number("viewWidth") + 1;
        Phone.key(Phone.DOWN);
        scrolledTo(step);
        Phone.key(Phone.DOWN);
        scrolledTo(2 * step);
        Phone.key(Phone.UP);
        scrolledTo(step);
        Phone.key(Phone.RIGHT);
        scrolledTo(end);
        Phone.key(Phone.LEFT);
        scrolledTo(end - view);
        Phone.key(Phone.LEFT);
        scrolledTo(0);
        Phone.tap(x, Routes.number("scrollTrackHeight") - 5);
        scrolledTo(step);
        Phone.tap(x, 2);
        scrolledTo(0);

        // * goes to the main menu
        Phone.key(Phone.STAR);
        Phone.waitFor(() -> Phone.current() == main);
    }

    /**
     * Each bus of a BusFlag=1 reply as stop index * 100 + percent past it, after checking that the screen holds that
     * reply and draws each bus's time (counting up from the one received) at its stop's row plus that percent of a row.
     */
    private static int[] positions(DtvServer.Request buses) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buses.replyBody));
        int[] ids = new int[in.readInt()], times = new int[ids.length], positions = new int[ids.length];
        byte[] percents = new byte[ids.length];
        List<String> stops = Arrays.asList((String[]) Routes.field("stopNames"));
        int row = Routes.number("columnHeight"), x = Routes.number("busIconX") + Routes.number("labelWidth");
        for (int i = 0; i < ids.length; i++) {
            ids[i] = in.readInt();
            percents[i] = in.readByte();
            times[i] = in.readInt();
            positions[i] = stops.indexOf(Integer.toString(ids[i])) * 100 + percents[i];
            assertTrue(positions[i] >= 0);
            int y = Routes.number("topMargin") + positions[i] / 100 * row + row * percents[i] / 100 - Routes.number("labelWidth") / 2;
            int time = times[i];
            Phone.waitFor(() -> timeDrawn(time, x, y));
        }
        assertArrayEquals(ids, (int[]) Routes.field("busIds"));
        assertArrayEquals(percents, (byte[]) Routes.field("busFlags"));
        assertArrayEquals(times, (int[]) Routes.field("busTimes"));
        return positions;
    }

    /** The time, or the time up to 15 s on (it counts up on each redraw), drawn with its top left at x,y. */
    private static boolean timeDrawn(int seconds, int x, int y) {
        for (int s = seconds; s <= seconds + 15; s++) {
            if (Routes.drawnAt(String.format("%02d:%02d", s / 60, s % 60), 0x8ca9b2, x, y)) {
                return true;
            }
        }
        return false;
    }

    private static void scrolledTo(int offset) {
        Phone.waitFor(() -> Routes.number("scrollOffset") == offset);
    }
}
