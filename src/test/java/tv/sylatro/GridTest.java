package tv.sylatro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Grid main page: a digit, the arrow keys (with wrap) and FIRE, and a tap on a tile open the link placed before the tile. */
public class GridTest {
    @Test
    public void digitsArrowsAndTapOpenTheLinkBeforeTheTile() throws Exception {
        Phone.startAtGrid();
        Object grid = Phone.current();
        assertEquals("1002", open('2'));
        assertEquals("1400", open('9'));
        // tile 8 (key 9) has the focus: RIGHT wraps to 0, DOWN +3, RIGHT +1
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        assertEquals("1005", open(Phone.FIRE));
        // from tile 4: LEFT -1, UP -3, UP wraps to 6
        Phone.key(Phone.LEFT);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals("1007", open(Phone.FIRE));

        // the middle of tile 3 (first column, second row)
        int cellWidth = (Integer) Phone.field(grid, "cellWidth"), cellHeight = (Integer) Phone.field(grid, "cellHeight");
        int pages = Phone.count("DTVPage.php");
        Phone.tap(cellWidth / 2, (Integer) Phone.field(grid, "gridY") + cellHeight * 3 / 2);
        waitPages(pages + 1);
        assertEquals("1004", Phone.request("DTVPage.php").params.get("obj"));
    }

    /** Presses the key on the grid, waits for the page request and goes back to the grid; the page requested. */
    private static String open(int key) {
        int pages = Phone.count("DTVPage.php");
        Phone.key(key);
        waitPages(pages + 1);
        Phone.pause(300);
        Phone.key(Phone.HASH);
        Phone.waitGrid();
        return Phone.request("DTVPage.php").params.get("obj");
    }

    private static void waitPages(final int n) {
        Phone.waitFor(() -> Phone.count("DTVPage.php") == n);
    }
}
