/*
 * Screen showing the stops of one route direction as a vertical scrolled strip, with buses placed
 * between stops and their time counters. packetID holds one of three phases: loading the stop
 * list, loading bus positions, or a timer phase that waits ten seconds before polling buses again.
 * onResult parses each reply, onTimer drives polling and once-per-second redraws, and handleKey
 * and onPointerPressed move scrollOffset. onUpdate repaints everything from the parsed arrays.
 * Network and server errors print their message and fall back to the timer phase, so requests
 * repeat until the screen is left.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RouteStopsPage extends Screen
{
    /**
     * The only state value; handleKey ignores keys until showMenu sets it.
     */
    private static final int STATE_MENU = 100;

    /**
     * The route and bus IDs tag requests and their replies. The timer value is never sent and only
     * marks the waiting phase in packetID.
     */
    private static final int HTTP_REQUEST_ROUTE_PACKET_ID = 201;
    private static final int HTTP_REQUEST_BUS_PACKET_ID = 202;
    private static final int HTTP_REQUEST_TIMER = 200;

    private final String routeId;
    private final int direction;

    private HttpLoader loader;
    private int packetID;
    private int state;
    /**
     * Time since the last redraw in the timer phase; it is reset only on redraw, not by
     * startTimer.
     */
    private int refreshMs;
    /**
     * Time since the timer phase began; startTimer sets it to zero.
     */
    private int elapsedMs;
    /**
     * Pixels of content hidden above the view, kept between 0 and the last stop's offset minus the
     * view height.
     */
    private int scrollOffset;
    private int scrollStep;
    private int viewWidth;
    private int viewHeight;
    private int scrollBarX;
    private int scrollBarWidth;
    private int scrollTrackHeight;
    private int scrollThumbHeight;

    private int busIconX;
    private int topMargin;
    private int stopWidth;
    private int labelWidth;
    private final int columnHeight; // height of column with one stop
    /**
     * Wrapped display text for each stop, built from the second string of each stop record. It
     * stays null until the stop list arrives, and onTimer checks that to choose which request to
     * repeat.
     */
    private WrappedText stops[];
    private int stopCount; // number of stops in route
    private Image busImage;
    private int busCount;
    /**
     * Parallel arrays of length busCount filled from the bus reply. Each id is matched to a stop
     * key, each flag holds a signed position percent, and each time holds seconds.
     */
    private int busIds[];
    private byte busFlags[];
    private int busTimes[];
    /**
     * First string of each stop record, used only as the key that bus ids are compared with.
     */
    private String stopNames[];
    /**
     * Millisecond time the bus reply was parsed; the time elapsed since then is added to each bus
     * time when drawing.
     */
    private long updateTime;

    /**
     * Sizes derive from the canvas. With a canvas 320 high and a screen 240 wide, columnHeight is
     * 80 (four stops per canvas), scrollBarWidth is 4 and viewWidth is 234. The bus image width
     * sets the track x (busIconX) and the text start (stopWidth).
     */
    public RouteStopsPage(String routeId, int direction, Screen parent) {
        super(parent);
        this.routeId = routeId;
        this.direction = direction;
        try {
            busImage = Image.createImage("/bus.png");
        } catch (IOException e) {
            // A missing image falls back to the display's status image, which the width math below
            // then uses.
            busImage = display.statusImage;
        }
        columnHeight = display.getCanvasHeight() / 4;
        topMargin = screenHeight / 12;
        scrollStep = screenHeight / 10;
        busIconX = busImage.getWidth() * 3 / 2;
        stopWidth = busIconX * 2;
        labelWidth = screenWidth / 10;
        viewHeight = display.getCanvasHeight() - topMargin * 2;
        scrollBarWidth = MainCanvas.screenWidth / 50;
        // Keeps the bar visible on narrow screens, where the division rounds down to 0 or 1.
        if (scrollBarWidth < 2) {
            scrollBarWidth = 2;
        }
        scrollTrackHeight = display.getCanvasHeight() - scrollBarWidth - 2;
        viewWidth = MainCanvas.screenWidth - scrollBarWidth - 2;
        scrollBarX = 0;

    }

    /**
     * Starts the stop-list request first, so packetID is already in the route phase when showMenu
     * draws; that draw shows the loading text instead of the strip.
     */
    public final void onShow() {
        requestRouteInfo();
        showMenu();
    }

    /**
     * Stops an in-flight request; in the timer phase there is no loader to stop.
     */
    public final void onHide() {
        if (packetID != HTTP_REQUEST_TIMER) {
            loader.restart();
        }
    }

    public final boolean onTimer(int tickMs) {
        if (packetID != HTTP_REQUEST_TIMER) {
            DebugLog.checkOrExit(loader != null, "DtvPageState: onTimerEvent: loader != null");
            // While a request runs, the status line mirrors the loader's progress.
            display.setStatusText(loader.getProgressText());
        }
        // tickMs is added to both counters as elapsed time. At 10000 a bus request starts (the stop
        // list's again while none has come), which leaves the timer phase. Every 1000 the screen is
        // redrawn so the shown bus times advance.
        if (packetID == HTTP_REQUEST_TIMER) {
            elapsedMs += tickMs;
            if (elapsedMs >= 10000) {
                if (stops == null) {
                    requestRouteInfo();
                } else {
                    requestBusInfo();
                }
            }
            refreshMs += tickMs;
            if (refreshMs >= 1000) {
                onUpdate();
                refreshMs = 0;
            }
        }
        return true;
    }
    /**
     * Scroll bar zones 2 and 4 act like the up and down keys; for any other zone it returns false.
     */
    public final boolean onPointerPressed(int x, int y) {
       if (super.onPointerPressed(x, y)) {
            return true;
        }
        int contentHeight = stopCount * columnHeight;
        switch (MainCanvas.scrollBarZoneAt(x, y, viewWidth,
                                      scrollBarX, scrollBarWidth, scrollTrackHeight,
                                      scrollOffset, contentHeight, scrollThumbHeight)) {
            case 2:
                handleKey(display.keyUp);
                break;

            case 4:
                handleKey(display.keyDown);
                break;

            default:
                return false;
        }
        return true;
    }



    /**
     * Hash returns to the parent screen and star opens the main menu. Up and down move by
     * scrollStep, left and right by a full view height, and each scroll redraws at once. The
     * method always returns true.
     */
    public final boolean handleKey(int keyCode) {
        if (state != STATE_MENU) {
            return true;
        }

        if (MainCanvas.isHashKey(keyCode)) {
            StatesManager.push(parent);

        } else if (MainCanvas.isStarKey(keyCode)) {
            StatesManager.showMainMenu();

        } else if (keyCode == display.keyUp) {
            scrollOffset -= scrollStep;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            onUpdate();
        } else if (keyCode == display.keyDown) {
            scrollOffset += scrollStep;
            // The upper bound is the last stop's offset minus the view height. It is negative when
            // all stops fit, so the 0 clamp must come after it. E.g. columnHeight 80, 10 stops and
            // viewHeight 280 give 720 - 280 = 440.
            int maxScroll = columnHeight * (stopCount - 1) - viewHeight;
            if (scrollOffset > maxScroll) {
                scrollOffset = maxScroll;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            onUpdate();
        } else if (keyCode == display.keyLeft) {
            scrollOffset -= viewHeight;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            onUpdate();
        } else if (keyCode == display.keyRight) {
            scrollOffset += viewHeight;
            // Same bound as for the down key, with the same clamp order.
            int maxScroll = columnHeight * (stopCount - 1) - viewHeight;
            if (scrollOffset > maxScroll) {
                scrollOffset = maxScroll;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            onUpdate();
        }

        return true;
    }

    public final boolean onKeyRepeated(int keyCode) {
        return handleKey(keyCode);
    }

    public final boolean onResult(HttpLoader sender) {

        // The field packetID still holds the phase; this is the response's own ID. Only IDs
        // 200..299 belong to this screen; others are consumed without action.
        int responseId = sender.loaderId;
        if (responseId < 200
         || responseId >= 300) {
            return true;
        }

        // The stop reply is an int count followed by two UTF strings per stop: a key matched
        // against bus ids, then the display name.
        if (responseId == HTTP_REQUEST_ROUTE_PACKET_ID) {

            ByteArrayInputStream bais = new ByteArrayInputStream(sender.data);
            DataInputStream dis = new DataInputStream(bais);

            try {
                int count = dis.readInt();
                // each stop carries two UTF strings of at least two bytes each
                if (count < 0 || count > dis.available() / 4) {
                    throw new IOException("wrong stop count");
                }
                stopCount = count;
                stops = new WrappedText[stopCount];
                stopNames = new String[stopCount];
                for (int i = 0; i < stopCount;i ++) {
                    stopNames[i] = dis.readUTF();
                    String stopName = dis.readUTF();
                    stops[i] = new WrappedText();
                    stops[i].setText(stopName);
                    // Text wraps within the width to the right of the track, and each stop gets
                    // one column of height.
                    stops[i].setWidth(screenWidth - stopWidth);
                    stops[i].height = columnHeight;
                    stops[i].layout();
                }

                onUpdate();
                // requestBusInfo cancels the finished route loader before it issues the bus query.
                requestBusInfo();

            } catch (Exception e) {
               // Any parse failure, including the count check above, leaves this screen for its
               // parent.
               StatesManager.push(parent);
            } finally {
                try {
                    dis.close();
                } catch(Exception ignored) {
                }
            }

        } else if (responseId == HTTP_REQUEST_BUS_PACKET_ID) {
            // The raw reply is logged as hex and as text before parsing.
            String msg = DebugLog.toHexString(sender.data);
            DebugLog.printInfo("http-> " + msg);
            msg = new String(sender.data);
            DebugLog.printInfo(msg);

            ByteArrayInputStream bais = new ByteArrayInputStream(sender.data);
            DataInputStream dis = new DataInputStream(bais);

            try {
                updateTime =  Calendar.getInstance().getTime().getTime();
                busCount = dis.readInt();
                // At most 100 records are read and any extra bytes are ignored. A negative count
                // makes the array allocation throw, which leads back to the parent screen.
                if (busCount > 100) {
                    busCount = 100;
                }
                busIds = new int[busCount];
                busFlags = new byte[busCount];
                busTimes = new int[busCount];
                // Each record is 9 bytes: an int id, a byte flag and an int time in seconds.
                for (int i = 0; i < busCount; i++) {
                    busIds[i] = dis.readInt();
                    busFlags[i] = dis.readByte();
                    busTimes[i] = dis.readInt();
                }

                onUpdate();

                // Enters the timer phase, so the next bus poll comes after 10000 ms of ticks.
                startTimer();

            } catch (Exception e) {
               StatesManager.push(parent);
            } finally {
                try {
                    dis.close();
                } catch(Exception ignored) {
                }
            }
        }

        return true;
    }

    /**
     * Shows the error text and code in red at the top left, then enters the timer phase. After ten
     * seconds onTimer repeats the stop request if no stops have arrived, or the bus request
     * otherwise.
     */
    public final boolean onNetError(HttpLoader sender, int code, String msg) {
       GameView view = MainCanvas.canvas;
       display.clearCanvas();
       Graphics g = view.graphics;
       g.setColor(0xff0000);
       g.drawString(msg + ' ' + code, 0, 0, Graphics.TOP | Graphics.LEFT);
       view.flushGraphics();
       startTimer();

       return true;
    }

    public final boolean onServerError(HttpLoader sender, int errorCode, String message) {
        GameView view = MainCanvas.canvas;
        display.clearCanvas();
        Graphics g = view.graphics;
        g.setColor(0xff0000);
        // The server reply body is also logged.
        DebugLog.printInfo(new String(sender.data));
        g.drawString(message + ' ' + errorCode, 0, 0, Graphics.TOP | Graphics.LEFT);
        view.flushGraphics();
        startTimer();
         
        return true;
    }

    /**
     * In the route phase only a loading line is drawn. Otherwise it draws the frame, scroll bar,
     * stops and buses from the arrays parsed in onResult.
     */
    public final void onUpdate()
    {
        GameView view = MainCanvas.canvas;
        Graphics g = view.graphics;
        display.clearCanvas();

        if (packetID != HTTP_REQUEST_ROUTE_PACKET_ID) {
            g.setColor(0x8CA9B2);
            g.drawRoundRect(2, 2, screenWidth - 4 - 1
                             - scrollBarWidth, display.getCanvasHeight() - 4 - 1, 10, 10);
            int contentHeight = stopCount * columnHeight;
            // The thumb is the view height scaled by the visible share plus 1 (none without stops), e.g. 300
            // * 300 / 800 + 1 = 113.
            scrollThumbHeight = contentHeight == 0 ? 0 : viewHeight * viewHeight / contentHeight + 1;
            if (scrollThumbHeight < 2) {
                scrollThumbHeight = 2;
            }

            MainCanvas.drawScrollBar(g, MainCanvas.screenWidth, display.getCanvasHeight(),
                                     contentHeight, 0, 0, scrollBarWidth,
                                     scrollThumbHeight, scrollOffset
                                     );

            drawStops(g);
            g.setColor(0xFF);
            for (int i = 0; i < busCount; i ++) {
                // The flag's magnitude is the bus position as a percentage of the way from its
                // stop to the next. The sign only decides whether the bus is drawn below.
                int busPosition = busFlags[i];
                if (busPosition < 0) {
                    busPosition = -busPosition;
                }
                // Linear search for the stop whose key equals the decimal form of the bus id; an
                // unmatched bus is logged and skipped.
                int stopIndex = 0;
                while (stopIndex < stopCount && !Integer.toString(busIds[i]).equals(stopNames[stopIndex])) {
                    stopIndex ++;
                }
                if (stopIndex >= stopCount) {
                    DebugLog.printInfo("wrong bus data");
                    continue;
                }
                display.setClipToCanvas();
                // Centres the label on the bus position within the view. E.g. columnHeight 80,
                // stopIndex 2, 50 percent, scrollOffset 0 and labelWidth 24 give 160 + 40 - 0 - 12
                // = 188.
                int y = stopIndex * columnHeight + columnHeight * busPosition / 100
                        - scrollOffset - labelWidth / 2;
                // Skips buses whose label lies fully above or fully below the view.
                if (y + labelWidth <= 0 || y >= viewHeight) {
                    continue;
                }
                y = y + topMargin;
                if (busFlags[i] >= 0) {
                        // The shown time is the received seconds plus the seconds since
                        // updateTime, as mm:ss; e.g. 125 plus 10 elapsed gives 02:15. The
                        // once-a-second redraw in the timer phase keeps it counting.
                        long elapsedSeconds = (Calendar.getInstance().getTime().getTime() - updateTime) / 1000;
                        int seconds = (busTimes[i] + (int) elapsedSeconds) % 60;
                        int minutes = (busTimes[i] + (int) elapsedSeconds) / 60;
                        StringBuffer timeString = new StringBuffer(5);
                        if (minutes < 10) {
                            timeString.append("0");
                        }
                        timeString.append(minutes);
                        timeString.append(":");
                        if (seconds < 10) {
                            timeString.append("0");
                        }
                        timeString.append(seconds);
                        g.setColor(0x8CA9B2);
                        g.drawImage(busImage, busIconX, y, Graphics.RIGHT | Graphics.VCENTER);
                        g.drawString(timeString.toString(), busIconX + labelWidth, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            view.flushGraphics();

        } else {
            g.setColor(0xDEDEDE);
            g.drawString("загрузка остановок", screenWidth >> 1,
                display.getCanvasHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
            view.flushGraphics();
        }
    }

    /**
     * Sets the menu state that enables key handling, sets the two status labels, and draws.
     */
    private void showMenu() {
        state = STATE_MENU;

        display.showStatus("главная", "назад");

        onUpdate();
    }

    /**
     * Stop-list query with BusFlag 0, on the same script the bus query calls with BusFlag 1;
     * route, pin and direction are sent in both.
     */
    private void requestRouteInfo() {
        packetID = HTTP_REQUEST_ROUTE_PACKET_ID;

        loader = display.createRequest(packetID, display.serverUrl + "GetRouteInfo.php");
        loader.setParam("RouteId", routeId);
        loader.setParam("BusFlag", 0);
        loader.setParam("pin", display.pin);
        loader.setParam("direction", direction);

        loader.start();
    }

    private void requestBusInfo() {
        // Cancels whatever request is running before the loader field is replaced.
        cancelLoader();
        packetID = HTTP_REQUEST_BUS_PACKET_ID;

        loader = display.createRequest(packetID, display.serverUrl + "GetRouteInfo.php");
        loader.setParam("RouteId", routeId);
        loader.setParam("BusFlag", 1);
        loader.setParam("pin", display.pin);
        loader.setParam("direction", direction);

        loader.start();
    }

    /**
     * refreshMs keeps its value, so the first redraw after a request may come sooner than a full
     * second.
     */
    private void startTimer() {
        cancelLoader();
        packetID = HTTP_REQUEST_TIMER;
        elapsedMs = 0;
    }

    /**
     * Only a request phase has a live loader; it is restarted, dropped, and the progress text is
     * cleared. In the timer phase nothing happens.
     */
    private void cancelLoader() {
    switch (packetID) {
            case HTTP_REQUEST_ROUTE_PACKET_ID:
            case HTTP_REQUEST_BUS_PACKET_ID:
                loader.restart();
                loader = null;
                display.setStatusText(null);
                break;
        }
    }

    /**
     * Draws the double track line, then a rounded label and the wrapped name for each visible
     * stop. Stops are drawn from the top down, so the loop ends at the first stop below the view.
     */
    private void drawStops(Graphics g) {

        // Distance from the first stop to the last, so the track ends at the last stop or at the
        // view bottom, whichever is nearer.
        final int height = columnHeight * (stopCount - 1);

        g.setColor(0x8CA9B2);

        if (stopCount == 0) {
            g.setColor(0xFF);
            g.drawString("нет данных об остановках", 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        g.drawLine(busIconX - 1, topMargin, busIconX - 1, topMargin + (height > viewHeight ? viewHeight : height));
        g.drawLine(busIconX + 1, topMargin, busIconX + 1, topMargin + (height > viewHeight ? viewHeight : height));

        int innerLabelWidth = labelWidth;
        // The label is two thirds as tall as it is wide, with a corner radius of a third of its
        // height; e.g. width 24 gives height 16 and radius 5.
        int innerLabelHeight = innerLabelWidth * 2 / 3;
        int roundRadius = innerLabelHeight / 3;

        for (int i = 0; i < stopCount; i++)
        {
            int y = i * columnHeight - scrollOffset;
            // A stop counts as visible while any part of its label, half a label width around y,
            // lies inside the view.
            if (y + labelWidth / 2 < 0) {
                continue;
            }
            if (y - labelWidth / 2 >= viewHeight) {
                break;
            }
            g.setColor(0xFF0000);
            display.setClipToCanvas();
            g.setColor(0x0);

            g.drawLine(busIconX - 1, topMargin + y - innerLabelHeight / 2, busIconX - 1, topMargin + y + innerLabelHeight / 2 - 1);
            g.drawLine(busIconX + 1, topMargin + y - innerLabelHeight / 2, busIconX + 1, topMargin + y + innerLabelHeight / 2 - 1);
            g.setColor(0xEEC880);
            g.drawRoundRect(busIconX - innerLabelWidth / 2 + 1, topMargin + y - innerLabelHeight / 2, innerLabelWidth - 1, innerLabelHeight - 1, roundRadius, roundRadius);

            g.setColor(0xFFFFFF);
            int y1 = topMargin + y;
            // The name may use one column of height below its line, cut at the canvas bottom.
            int y2 = y1 + columnHeight;
            if (y2 > display.getCanvasHeight()) {
                y2 = display.getCanvasHeight();
            }
            stops[i].drawLines(g, stopWidth, y1, y2, 0);
        }
    }

}
