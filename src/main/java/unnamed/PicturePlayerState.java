/*
 * Shows a remote picture as a grid of 128-pixel tiles fetched one at a time over HTTP, with five
 * zoom levels and a view rectangle that scrolls the picture when pushed against an edge. Keys,
 * pointer presses and the zoom menu change zoom, scroll and view position and then call
 * updateTiles, which requests the first missing tile needed for the screen and redraws. The loader
 * callbacks store the tile image, or the display's status image on failure, then reset the loading
 * state and call updateTiles again. Only one request runs at a time, because updateTiles starts
 * one only while loadState is 200. The picid header of a result is sent with later requests until
 * the tiles are cleared.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PicturePlayerState extends Screen implements NetListener {
    private final String channelId;
    private final String url;
    private final int mode;
    /**
     * Picture id from the picid header of the last result; it is sent with each tile request when
     * not empty, and clearTiles resets it.
     */
    private String picId = "";
    private HttpLoader loader;
    private ListMenu zoomMenu;
    // 200 idle, 201 tile request running
    private int loadState;
    // 400 picture shown, 401 zoom menu shown
    private int viewState;
    /**
     * Pixel offset of the screen's top-left corner within the picture at the current zoom.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Zoom level 0 to 4; level z is a 2^z by 2^z grid of tiles, so the picture is 128 << z pixels
     * wide.
     */
    private int zoom;
    private int tilesPerRow;
    private int tilesPerCol;
    private int mapWidth;
    private int mapHeight;
    /**
     * Tile cache indexed [zoom][column][row]; each level has its own grid, so returning to a level
     * reuses the tiles already loaded.
     */
    private Image[][][] tiles;
    /**
     * Tile and level of the request in flight, set by requestTile; the callbacks store their
     * result there even if zoom changed in the meantime.
     */
    private int tileX;
    private int tileY;
    private int loadZoom;
    /**
     * Centre and size of the view rectangle in canvas pixels; the size is half the screen width
     * and half the canvas height.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Pointer-held state; while it is set, onTimer repeats the last press.
     */
    private boolean dragging;
    private int dragTicks;
    private int pressX;
    private int pressY;

    public PicturePlayerState(int mode, String channelId, String url, Screen parent) {
        super(parent);
        this.channelId = channelId;
        this.url = url;
        this.mode = mode;

        // Levels 0 to 4, matching the zoom limits in handleKey.
        tiles = new Image[5][][];
        for (int i = 0; i <= 4; i++) {
            int dimension = 1 << i;
            tiles[i] = new Image[dimension][dimension];
        }

        // Example: a 240-pixel-wide screen starts at zoom 2, a 4 by 4 grid 512 pixels wide, and
        // scrollX becomes 256 - 120 = 136, which centres the picture.
        zoom = screenWidth <= 176 ? 1 : 2;

        tilesPerRow = tilesPerCol = 1 << zoom;
        mapWidth = 128 << zoom;
        mapHeight = 128 << zoom;
        viewX = screenWidth >> 1;
        viewY = display.getCanvasHeight() >> 1;
        viewWidth = screenWidth >> 1;
        viewHeight = display.getCanvasHeight() >> 1;
        scrollX = (mapWidth >> 1) - (screenWidth >> 1);
        scrollY = (mapHeight >> 1) - (display.getCanvasHeight() >> 1);
    }

    /**
     * Each showing drops any request in flight, so updateTiles asks for the first missing tile
     * again.
     */
    public final void onShow() {
        cancelLoad();
        showMainMenu();
        updateTiles();
    }

    public final void onHide() {
        if (loadState != 200) {
            cancelLoad();
        }
        display.hideStatus();
    }

    /**
     * Only a 200 response stores an image; if decoding runs out of memory, the status image fills
     * the slot, so the tile counts as loaded and is not requested again.
     */
    public final void onRequestComplete(HttpLoader response) {
        if (response.errorCode == 200) {
            new String(response.data);
            byte[] imageData = response.data;
            
            try {
                tiles[loadZoom][tileX][tileY] = Image.createImage(imageData, 0, imageData.length);
            } catch (OutOfMemoryError e) {
                tiles[loadZoom][tileX][tileY] = display.statusImage;
            }
        }
    }

    /**
     * Ends the current request and asks for the next missing tile, so tiles load one after another
     * until the needed set is complete.
     */
    public final boolean onResult(HttpLoader response) {
        picId = response.getHeader("picid");
        cancelLoad();
        updateTiles();
        return true;
    }

    /**
     * On failure the status image marks the tile as done, which keeps updateTiles from requesting
     * it again.
     */
    public final boolean onNetError(HttpLoader response, int errorCode, String errorMessage) {
        cancelLoad();
        tiles[loadZoom][tileX][tileY] = display.statusImage;
        updateTiles();
        return true;
    }

    public final boolean onServerError(HttpLoader response, int errorCode, String errorMessage) {
        cancelLoad();
        tiles[loadZoom][tileX][tileY] = display.statusImage;
        updateTiles();
        return true;
    }

    public final boolean onPointerReleased() {
        DebugLog.printInfo("onPointerReleasedEvent");
        dragging = false;
        dragTicks = 0;
        return true;
    }

    public final boolean onPointerPressed(int x, int y) {
        DebugLog.printInfo("PicturePlayerState.onPointerPressedEvent");
        dragging = true;
        pressX = x;
        pressY = y;
        
        // The base screen gets the press first; the press moves the view only when the base screen
        // does not take it.
        if (super.onPointerPressed(x, y)) {
            return true;
        }
        
        // Presses at or above the bottom strip, one font height tall, move the view centre to the
        // touch point; presses inside the strip are left unhandled.
        if (y <= MainCanvas.screenHeight - MainCanvas.fontHeight) {
            clampView(x, y);
            updateTiles();
            return true;
        }
        
        return false;
    }

    /**
     * Only the four arrow keys repeat, so held zoom or menu keys act once per press.
     */
    public final boolean onKeyRepeated(int keyCode) {
        if (keyCode == display.keyUp || keyCode == display.keyDown 
            || keyCode == display.keyLeft || keyCode == display.keyRight) {
            handleKey(keyCode);
        }
        return true;
    }

    public final boolean handleKey(int keyCode) {
        // While the zoom menu is open, hash only closes it; any other key also closes it and then
        // goes on to the handling below.
        if (viewState == 401) {
            if (MainCanvas.isHashKey(keyCode)) {
                showMainMenu();
                return true;
            } else if (keyCode == display.keyFire) {
                // menu items map onto the zoom keys 3 and 1; the third one saves
                int selectedIndex = zoomMenu.selected;
                if (selectedIndex == 0) {
                    keyCode = 51;
                } else if (selectedIndex == 1) {
                    keyCode = 49;
                } else if (selectedIndex == 2) {
                    // the page saves its picture; the player's tiles are left as they are
                    StatesManager.push(parent);
                    MainCanvas.enqueueEvent(TaskCommand.createDownloadImage());
                    return true;
                }
                showMainMenu();
            }
            showMainMenu();
        }

        // Key 0 and fire clear the current level's tiles and load them again, which also drops the
        // picid.
        if (keyCode == 48 || keyCode == display.keyFire) {
            clearTiles();
            updateTiles();
        }

        // Key codes 51 and 49 are the 3 and 1 keys; zoom stays within 0 to 4, the levels allocated
        // in the constructor.
        if (keyCode == 51) {
            if (zoom >= 4) {
                return true;
            }
            changeZoom(zoom + 1);
        } else if (keyCode == 49) {
            if (zoom <= 0) {
                return true;
            }
            changeZoom(zoom - 1);
        } else {
            if (MainCanvas.isHashKey(keyCode)) {
                StatesManager.push(parent);
                return true;
            }
            if (MainCanvas.isStarKey(keyCode)) {
                showZoomMenu();
                return true;
            }

            // Arrow keys move the view centre by an eighth of the screen width on both axes, e.g.
            // 30 pixels on a 240-pixel screen.
            int step = 8;
            int currentX = viewX;
            int currentY = viewY;

            if (keyCode == display.keyLeft) {
                currentX = viewX - MainCanvas.screenWidth / step;
            } else if (keyCode == display.keyRight) {
                currentX = viewX + MainCanvas.screenWidth / step;
            } else if (keyCode == display.keyUp) {
                currentY = viewY - MainCanvas.screenWidth / step;
            } else if (keyCode == display.keyDown) {
                currentY = viewY + MainCanvas.screenWidth / step;
            }

            clampView(currentX, currentY);
        }

        updateTiles();
        return true;
    }

    /**
     * Moves the view center. If it would come within half its size of an edge, the picture scrolls
     * by the overshoot instead (clamped to the picture) and the rectangle stays at the edge.
     * Example: with screenWidth 240 and viewWidth 120, newX 200 gives scrollX += 20 and viewX 180.
     */
    private void clampView(int newX, int newY) {
        viewX = newX;
        if (viewX <= viewWidth / 2 - 1) {
            scrollX -= viewWidth / 2 - viewX;
            if (scrollX < 0) {
                scrollX = 0;
            }
            viewX = viewWidth / 2 - 1;
        }
        if (viewX >= screenWidth - viewWidth / 2) {
            scrollX += viewX + viewWidth / 2 - screenWidth;
            if (scrollX > mapWidth - screenWidth) {
                scrollX = mapWidth - screenWidth;
            }
            viewX = screenWidth - viewWidth / 2;
        }

        viewY = newY;
        if (viewY <= viewHeight / 2 - 1) {
            scrollY -= viewHeight / 2 - viewY;
            if (scrollY < 0) {
                scrollY = 0;
            }
            viewY = viewHeight / 2 - 1;
        }

        int canvasHeight = display.getCanvasHeight();
        // The lower bound uses the canvas height, while the horizontal bounds use screenWidth.
        if (viewY >= canvasHeight - viewHeight / 2) {
            scrollY += viewY + viewHeight / 2 - canvasHeight;
            if (scrollY > mapHeight - canvasHeight) {
                scrollY = mapHeight - canvasHeight;
            }
            viewY = canvasHeight - viewHeight / 2;
        }
    }

    public final boolean onTimer(int elapsedMs) {
        if (loadState != 200) {
            DebugLog.checkOrExit(loader != null, "DtvPageState: onTimerEvent: loader != null");
            // While a request runs, the status text follows the loader's progress.
            display.setStatusText(loader.getProgressText());
        }

        // while the pointer is held, repeat the press every second tick
        if (dragging) {
            // dragTicks counts up from 0, so the press repeats on ticks 1, 3, 5 and so on, each
            // time moving the view and updating tiles.
            if (dragTicks % 2 == 1) {
                onPointerPressed(pressX, pressY);
            }
            dragTicks++;
        }

        return true;
    }

    
    /**
     * Redraws the tiles of the current level, the zoom menu when it is open and a black outline of
     * the view rectangle, then flushes the off-screen graphics.
     */
    public final void onUpdate() {
        GameView canvas = MainCanvas.canvas;
        display.clearCanvas();
        Graphics graphics = canvas.graphics;

        if (mapWidth <= MainCanvas.screenWidth) {
            // The whole picture is centred on the screen, each tile at its own place in it.
            for (int x = 0; x < tilesPerRow; x++) {
                for (int y = 0; y < tilesPerCol; y++) {
                    Image tile = tiles[zoom][x][y];
                    if (tile != null) {
                        // Example: at zoom 0 on a 240-pixel screen, the single 128-pixel tile
                        // starts at x = (240 - 128) / 2 = 56.
                        graphics.drawImage(tile, (MainCanvas.screenWidth - mapWidth) / 2 + x * 128, (display.getCanvasHeight() - mapHeight) / 2 + y * 128, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        } else {
            // Draws only tiles that overlap the screen, starting at the tile holding scrollX and
            // stopping at the grid end.
            int startX = scrollX / 128;
            // Example: scrollX 136 starts at tile 1, drawn at x = -8; tile 2 follows at 120, and
            // tile 3 would start at 248, past a 240-pixel screen, so the loop stops.
            while (startX * 128 - scrollX < MainCanvas.screenWidth && startX < tilesPerRow) {
                int startY = scrollY / 128;
                // Rows stop once they would start inside the bottom strip one font height tall.
                while (startY * 128 - scrollY < MainCanvas.screenHeight - MainCanvas.fontHeight && startY < tilesPerCol) {
                    Image tile = tiles[zoom][startX][startY];
                    if (tile != null) {
                        graphics.drawImage(tile, startX * 128 - scrollX, startY * 128 - scrollY, Graphics.LEFT | Graphics.TOP);
                    }
                    startY++;
                }
                startX++;
            }
        }

        if (viewState == 401) {
            zoomMenu.paint(graphics);
        }

        graphics.setColor(0);
        graphics.drawRect(viewX - viewWidth / 2, viewY - viewHeight / 2, viewWidth - 1, viewHeight - 1);
        canvas.flushGraphics();
    }
     
    /**
     * Keeps the picture point under the view centre in place across zoom levels. That point is
     * taken in picture coordinates, scaled by the size ratio of the two levels, centred on the
     * screen and clamped. Example from zoom 2 to 3 on a 240-pixel screen with scrollX 136 and
     * viewX 120: 256 scaled by 1024/512 gives 512, and 512 minus 120 gives 392, which lies within
     * 0 to 784.
     */
    private void changeZoom(int newZoom) {
        int canvasHeight = display.getCanvasHeight();
        
        // A picture narrower than the screen is treated as centred on its own middle.
        scrollX = (mapWidth < screenWidth) ? mapWidth >> 1 : scrollX + viewX;
        scrollY = (mapHeight < canvasHeight) ? mapHeight >> 1 : scrollY + viewY;

        tilesPerRow = tilesPerCol = 1 << newZoom;
        mapWidth = 128 << newZoom;
        mapHeight = 128 << newZoom;

        // The divisor uses the old zoom, which is replaced only at the end.
        scrollX = (scrollX * (128 << newZoom)) / (128 << zoom);
        scrollY = (scrollY * (128 << newZoom)) / (128 << zoom);

        scrollX -= screenWidth >> 1;
        scrollY -= canvasHeight >> 1;

        if (mapWidth > screenWidth) {
            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX > mapWidth - screenWidth) {
                scrollX = mapWidth - screenWidth;
            }
        } else {
            scrollX = screenWidth - mapWidth;
        }

        if (mapHeight > canvasHeight) {
            if (scrollY < 0) {
                scrollY = 0;
            } else if (scrollY > mapHeight - canvasHeight) {
                scrollY = mapHeight - canvasHeight;
            }
        } else {
            scrollY = mapHeight - canvasHeight >> 1;
        }

        zoom = newZoom;
        // The view rectangle goes back to the screen centre, to match the centring above.
        viewX = (screenWidth >> 1) - 1;
        viewY = (canvasHeight >> 1) - 1;
    }

    // requests the first missing tile (only visible ones when the map is larger than the screen)
    private void updateTiles() {
        if (loadState == 200) {
            if (mapWidth <= MainCanvas.screenWidth) {
                for (int x = 0; x < tilesPerRow; x++) {
                    for (int y = 0; y < tilesPerCol; y++) {
                        if (tiles[zoom][x][y] == null) {
                            requestTile(x, y);
                            // Setting x past the last column and breaking ends both loops, so each
                            // call starts at most one request.
                            x = tilesPerRow;
                            break;
                        }
                    }
                }
            } else {
                // Uses the same visible range as the drawing loops in onUpdate, so only tiles that
                // would be drawn are fetched.
                for (int x = scrollX / 128; x * 128 - scrollX < MainCanvas.screenWidth && x < tilesPerRow; x++) {
                    for (int y = scrollY / 128; y * 128 - scrollY < MainCanvas.screenHeight - MainCanvas.fontHeight && y < tilesPerCol; y++) {
                        if (tiles[zoom][x][y] == null) {
                            requestTile(x, y);
                            x = tilesPerRow;
                            break;
                        }
                    }
                }
            }
        }
        // Redraws whether or not a request was started.
        onUpdate();
    }

    /**
     * Clears only the current level; cached tiles of other levels stay.
     */
    private void clearTiles() {
        for (int x = 0; x < tilesPerRow; x++) {
            for (int y = 0; y < tilesPerCol; y++) {
                tiles[zoom][x][y] = null;
            }
        }
        picId = "";
    }

    /**
     * Marks that no request is running and drops the loader reference, so onTimer stops showing
     * progress.
     */
    private void cancelLoad() {
        loadState = 200;
        display.setStatusText(null);
        loader = null;
    }

    /**
     * Records which tile is in flight, then builds the query: modes 1 and 2 send camid, mode 2
     * sends url in place of channelid, and every request carries zoom, tile position and the
     * display pin.
     */
    private void requestTile(int x, int y) {
        loadState = 201;
        tileX = x;
        tileY = y;
        loadZoom = zoom;

        loader = display.createRequest(0, display.serverUrl + "GetTiledImageFromCamera2.php");
        
        if (mode == 1 || mode == 2) {
            loader.setParam("camid", channelId);
        }
        
        if (mode == 2) {
            loader.setParam("url", url);
        } else {
            loader.setParam("channelid", channelId);
        }

        if (!picId.equals("")) {
            loader.setParam("picid", picId);
        }

        loader.setParam("zoom", zoom);
        loader.setParam("x", x);
        loader.setParam("y", y);
        loader.setParam("pin", display.pin);
        loader.listener = this;
        loader.start();
    }

    private void showMainMenu() {
        clearZoomMenu();
        viewState = 400;
        display.showStatus("меню", "назад");
        display.menu = null;
        onUpdate();
    }

    private void showZoomMenu() {
        clearZoomMenu();
        viewState = 401;
        // Item indices 0 to 2 are the ones handleKey maps to zoom in, zoom out and save.
        zoomMenu = buildMenu(new String[]{"увеличить (3)", "уменьшить (1)", "сохранить"});
        display.showStatus(null, "скрыть");
        display.menu = zoomMenu;
        onUpdate();
    }

    /**
     * Drops the reference only when the menu is open; both callers then set display.menu
     * themselves.
     */
    private void clearZoomMenu() {
        switch (viewState) {
            case 401:
                zoomMenu = null;
            default:
                break;
        }
    }
}
