/*
 * Shows a pannable, zoomable Mercator map of 256-pixel tiles, with search forms, a popup menu and
 * overlays for found objects, image markers and a located point. Positions are world pixels:
 * originX/originY is the screen's top-left corner in a world 256·2^(19−zoom) pixels wide, and
 * latToY, lonToX, yToString and xToString convert between those pixels and decimal degrees.
 * refreshTiles requests the first visible tile missing from a small slot cache. The network
 * callbacks store it, finish the loader and call refreshTiles again, so tiles load one by one and
 * marker images load after them. Searches run on currentRequest, while tiles and images run on
 * tileRequest.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Three fields steer input and painting: listState for the device list, formState for the popup
 * menu, and state for the map or one of its forms. handleKey tests them in that order. onUpdate
 * paints the device list or the state's screen, then draws the menu over it.
 */
public final class MapState extends Screen implements NetListener {
    public final void setParent(Screen screen) {
        parent = screen;
    }

    /**
     * Zoom counts down toward detail. Zoom 19 gives scale 1 and a world one tile (256 pixels)
     * wide, and zoom 0 gives scale 2^19. Requests send the level 19 − zoom, and the saved setting
     * stores that same level.
     */
    private final static int MAX_ZOOM = 19;
    private final static int MIN_ZOOM = 0;
    
    private final static int STATE_VIEWING = 100;
    private final static int STATE_INPUT_SEARCHING_PARAMETERS = 101;
    private final static int STATE_VIEW_SEARCH_RESULTS = 102;
    private final static int STATE_INPUT_OBJECT_SEARCH = 103;
    
    /**
     * requestType names the search request on currentRequest and is TYPE_NONE when idle. tileType
     * names the download on tileRequest and is TYPE_TILES when none is pending; 303 fills
     * trafficImages and 304 fills marker images. Each value is also handed to the loader it
     * starts. The callbacks split on loaderId: below 300 goes to the search branch, 300 and up to
     * the tile branch.
     */
    private int state;
    private int requestType;
    private int tileType;
    private int formState;
    private int listState;
    
    private final static int FORM_STATE_SHOW_MENU = 401;
    
    private final static int TYPE_OBJECTS = 202;
    private final static int TYPE_GOOGLE_SEARCH = 203;
    private final static int TYPE_OBJECTS_PAGE = 204;
    
    private final static int TYPE_NONE = 200;
    private final static int TYPE_GOOGLE_TILES = 301;
    private final static int TYPE_GOOGLE_MOBILE_TILES = 302;
    private final static int TYPE_TILES = 300;
    
    private final static int STATE_DEVICE_SEARCH = 500;
    private final static int STATE_DEVICE_RESULTS = 501;
    
    /**
     * Tile edge in pixels. The loops in onUpdate and refreshTiles use the literal 256 for the same
     * size, so the two must change together.
     */
    private final static int TILE_SIZE = 256;

    /**
     * Fills a slot or traffic entry whose download failed. The slot then counts as loaded, and
     * refreshTiles moves on instead of asking for the same tile again.
     */
    public static final Image BLANK_IMAGE = Image.createImage(1, 1);
    /**
     * Number of tile slots, sized so the visible tiles of one screen fit. refreshTiles stops the
     * program through checkOrExit when no slot outside the current window is left.
     */
    private final int tileCols;
    private final int tileRows;
    private final int tileCount;
    private int zoom;
    public static MapState instance;
    private int worldSize;
    private int scale;
    /**
     * Parallel arrays indexed by slot: the zoom, column and row each slot holds, its map image
     * (null while loading) and its traffic image. findTile searches them and refreshTiles
     * reassigns them.
     */
    private int[] tileZoomCache;
    private int[] tileXCache;
    private int[] tileYCache;
    private Image[] tileImages;
    private Image[] trafficImages;
    /**
     * World-pixel coordinates of the screen's top-left corner at the current zoom. Tile (col,row)
     * is drawn at col·256 − originX, row·256 − originY.
     */
    private long originX;
    private long originY;
    /**
     * Coordinates that onRequestComplete keeps from an object list, at most 100 entries. objX/objY
     * are resized there to the same count.
     */
    private String[] placeLats;
    private String[] placeLons;
    private long[] objY;
    private long[] objX;
    /**
     * currentRequest carries searches and object queries, and tileRequest carries tiles and marker
     * images. Each has its own cancel path, so one of each can be in flight at once.
     */
    private HttpLoader currentRequest;
    private HttpLoader tileRequest;
    private ImageCache cache;
    private ListMenu searchForm;
    private ListMenu resultForm;
    private ListMenu deviceForm;
    private int searchType;
    private String searchText;
    private String searchHouse;
    private byte[] resultTypes;
    private int[] resultIds;
    /**
     * Objects from the last object reply: type, id and coordinates. objX/objY hold the projected
     * points that onUpdate draws as crosses. rebuildObjects needs objX/objY to be at least
     * objCount long.
     */
    private int objCount;
    private byte[] objTypes;
    private int[] objIds;
    private String[] objLats;
    private String[] objLons;
    private ListMenu menuForm;
    private boolean showJams;
    /**
     * centerX/centerY is a cursor in screen pixels that keys and taps move. viewW/viewH, half the
     * screen each way, size the box around it that onUpdate outlines. Example: a 240×320 canvas
     * gives a 120×160 box.
     */
    private int centerX;
    private int centerY;
    private int viewW;
    private int viewH;
    private ListMenu objectSearchForm;
    /**
     * Column, row and zoom of the tile most recently requested. A failed server request uses them
     * to retry the same tile through the static-map path in the same slot.
     */
    private int tileXIndex;
    private int tileYIndex;
    private int tileZIndex;
    /**
     * Marker data as four parallel vectors indexed alike: latitude, longitude, image name and the
     * loaded image. The image stays null until loadMarkerImages or onRequestComplete fills it.
     */
    private Vector latStrings = new Vector();
    private Vector lonStrings = new Vector();
    private Vector imageNames = new Vector();
    private Vector imageList = new Vector();
    /**
     * Projected marker points, rebuilt from the vectors by rebuildMarkers. onUpdate draws
     * markerX.length markers and reads imageList at the same index.
     */
    private long[] markerX;
    private long[] markerY;
    /**
     * Index of the marker whose image tileRequest is fetching. onRequestComplete and the error
     * handlers use it to find that marker's name.
     */
    private int imageIndex;
    private BtHandler deviceSource;
    private String lastLat;
    private String lastLon;
    /**
     * World pixels of the point last passed to onLocation, or -1 when there is none. zoomTo
     * recomputes them from lastLat/lastLon.
     */
    private long highlightX = -1;
    private long highlightY = -1;
    /**
     * Pointer-hold state. onPointerPressed sets it and onPointerReleased clears it, and onTimer
     * replays the press at pointerX/pointerY while the hold lasts.
     */
    private boolean pointerHeld;
    private int holdTicks;
    private int pointerX;
    private int pointerY;
    
    public MapState(Screen screen) {
        super(screen);
        
        // One spare column and one spare row cover tiles cut by the screen edges. Example:
        // screenWidth 240 and canvas height 320 give 2 columns, 3 rows and 6 slots.
        tileCols = Screen.screenWidth / 257 + 2;
        tileRows = Screen.display.getCanvasHeight() / 257 + 2;
        tileCount = tileCols * tileRows;

        tileZoomCache = new int[this.tileCount];
        tileXCache = new int[this.tileCount];
        tileYCache = new int[this.tileCount];
        tileImages = new Image[this.tileCount];
        trafficImages = new Image[this.tileCount];
        
        try {
            // onHide saves the level 19 − zoom under key 17 and the centre's coordinates under
            // keys 16 and 15, so this restores the last view. Example: a saved level of 17 gives
            // zoom 2. A failure in reading or parsing is only logged.
            this.zoom = MapState.MAX_ZOOM - MainCanvas.loadInt("general", 17);
            String lon = MainCanvas.loadString("general", 16);
            String lat = MainCanvas.loadString("general", 15);
            
            this.setPosition(this.zoom, lat, lon);
        } catch (Exception exception) {
            DebugLog.printInfo("cann't parce position data");
        }
        this.rebuildObjects();
        this.objY = this.objX = new long[0];
        this.placeLats = this.placeLons = new String[0];

        this.cache = new ImageCache("map");
        this.showJams = MainCanvas.loadBoolean("general", 9);
        // The cursor starts at the screen centre, and zoomTo puts it back there, one pixel up and
        // left.
        this.centerX = Screen.screenWidth >> 1;
        this.centerY = Screen.display.getCanvasHeight() >> 1;
        this.viewW = Screen.screenWidth >> 1;
        this.viewH = Screen.display.getCanvasHeight() >> 1;
    }

    /**
     * Appends one marker to all four vectors so they keep equal length. Its image starts null for
     * loadMarkerImages to fetch. markerX/markerY are only rebuilt by rebuildMarkers, which onShow
     * and zoomTo call.
     */
    public final void addPlace(String lat, String lon, String imageName) {
        this.latStrings.addElement(lat);
        this.lonStrings.addElement(lon);
        this.imageNames.addElement(imageName);
        this.imageList.addElement(null);
    }

    public final void clearPlaces() {
        this.latStrings.removeAllElements();
        this.lonStrings.removeAllElements();
        this.imageNames.removeAllElements();
        this.imageList.removeAllElements();
    }

    /**
     * Centres the view on the given point. Example: newZoom 19 gives scale 1 and worldSize 256.
     * Longitude 0 maps to x 128, so a 240-pixel-wide screen gets originX 128 − 120 = 8. A zoom
     * outside 0..19 stops the program through checkOrExit.
     */
    public final void setPosition(int newZoom, String lat, String lon) {
        DebugLog.checkOrExit(newZoom >= MIN_ZOOM && newZoom <= MAX_ZOOM, "MapState.setPosition(): zoom >= MIN_ZOOM && zoom <= MAX_ZOOM");

        this.zoom = newZoom;
        this.scale = 1 << MAX_ZOOM - newZoom;
        this.worldSize = 256 * this.scale;
        this.originX = this.lonToX(lon) - Screen.screenWidth / 2;
        this.originY = this.latToY(lat) - Screen.display.getCanvasHeight() / 2;
    }

    public final void onShow() {
        // The static instance is set on each show. Markers are reprojected at the current zoom so
        // that places added since the last projection are drawn.
        instance = this;
        this.rebuildMarkers();
        Screen.display.showStatus("меню", "назад");
        // The map cache is created when missing or outdated. If it will not open, it is deleted,
        // created again and opened once more. A second failure returns to the parent screen
        // without showing the map.
        if (!ImageCache.isUpToDate("map", 1)) {
            ImageCache.create("map", 1, 100, 1000000);
        }
        if (!this.cache.open()) {
            ImageCache.deleteCache("map");
            ImageCache.create("map", 1, 100, 1000000);
            this.cache = new ImageCache("map");
            if (!this.cache.open()) {
                StatesManager.push(this.parent);
                DebugLog.printInfo("map cache critical problem");
                return;
            }
        }
        // Any request, tile download, menu or device list left from before is dropped before
        // showMap starts the tile refresh.
        this.cancelRequests();
        this.finishTiles();
        this.hideMenu();
        this.showListForm();
        this.showMap();
    }

    public final void onHide() {
        this.cache.store();
        // The screen centre and the level 19 − zoom are saved under the keys the constructor reads
        // back.
        int level = MapState.MAX_ZOOM - this.zoom;
        String lon = this.xToString(this.originX + Screen.screenWidth / 2);
        String lat = this.yToString(this.originY + Screen.display.getCanvasHeight() / 2);
        MainCanvas.saveString("general", 15, lat);
        MainCanvas.saveString("general", 16, lon);
        MainCanvas.saveInt("general", 17, level);
        // DEFAULT_BOUND is written as topLat,leftLon:bottomLat,rightLon from the screen's corner
        // pixels. requestObjects builds the same string.
        DtvPageState.DEFAULT_BOUND = this.yToString(this.originY) + ',' + this.xToString(this.originX) + ':' + this.yToString(this.originY + Screen.display.getCanvasHeight() - 1) + ',' + this.xToString(this.originX + Screen.screenWidth - 1);
        Screen.display.hideStatus();
        this.cancelRequests();
        this.finishTiles();
        this.hideMenu();
        // Fresh slot arrays drop every cached tile, so the next show reloads the visible tiles.
        this.tileZoomCache = new int[this.tileCount];
        this.tileXCache = new int[this.tileCount];
        this.tileYCache = new int[this.tileCount];
        this.tileImages = new Image[this.tileCount];
        this.trafficImages = new Image[this.tileCount];
    }

    public final void onBtDeviceDiscovered(int deviceIndex) {
        DebugLog.printInfo("onBtDeviceDiscovered");
        try {
            // Each discovered device adds one selectable row with its name, and the list is
            // repainted. Any error is shown as an alert and does not reach the caller.
            int item = this.deviceForm.addTextBlock();
            this.deviceForm.setItemText(item, this.deviceSource.getDeviceName(deviceIndex));
            this.deviceForm.setItemSelectable(item, true);
            this.onUpdate();
            return;
        } catch (Throwable throwable) {
            MainCanvas.showAlert("deviceDiscovered", throwable.toString(), null);
        }
    }

    public final void onBtInquiryCompleted() {
        // A late end of a search DeviceSearchState stopped comes here with no device list: dropped.
        if (this.deviceForm == null) {
            return;
        }
        int item = this.deviceForm.addTextBlock();
        this.deviceForm.setItemText(item, "complete");
        this.onUpdate();
    }

    public final void onBtServiceSearchCompleted() {
        // Lists every entry from the device source as a row, adds a closing row and repaints.
        Vector devices = this.deviceSource.getDevices();
        for (int i = 0; i < devices.size(); i++) {
            int item = this.deviceForm.addTextBlock();
            this.deviceForm.setItemText(item, (String) devices.elementAt(i));
        }

        int item = this.deviceForm.addTextBlock();
        this.deviceForm.setItemText(item, "complete");
        this.onUpdate();
    }

    public final boolean onPointerReleased() {
        // Clears the held-pointer state so onTimer stops repeating the press.
        this.pointerHeld = false;
        this.holdTicks = 0;
        return true;
    }

    public final boolean onPointerPressed(int x, int y) {
        this.pointerHeld = true;
        this.pointerX = x;
        this.pointerY = y;
        if (super.onPointerPressed(x, y)) {
            return true;
        }
        // Only taps above the bottom fontHeight rows move the cursor. Lower taps return false so
        // the caller can handle them.
        if (y <= MainCanvas.screenHeight - MainCanvas.fontHeight) {
            this.panTo(x, y);
            return true;
        }
        return false;
    }

    public final boolean onPointerDragged(int x, int y) {
        // A drag is handled as a fresh press, so the cursor follows the pointer and the
        // held-pointer position is updated.
        return this.onPointerPressed(x, y);
    }

    private void panTo(int x, int y) {
        // The cursor moves to the given point. If it leaves the band that keeps the box on screen,
        // the map scrolls by the overshoot instead. Example at screenWidth 240: viewW is 120 and
        // the left limit is 59, so x 20 scrolls left by 60 − 20 = 40 pixels, stopping at originX
        // 0, and the cursor stays at 59.
        this.centerX = x;
        if (this.centerX < this.viewW / 2 - 1) {
            this.originX -= this.viewW / 2 - this.centerX;
            if (this.originX < 0L) {
                this.originX = 0L;
            }
            this.centerX = this.viewW / 2 - 1;
        }
        // On the right the limit is screenWidth − viewW/2. With screenWidth 240 that is 180, so a
        // press at 230 scrolls 230 + 60 − 240 = 50 pixels.
        if (this.centerX > Screen.screenWidth - this.viewW / 2) {
            this.originX += this.centerX + this.viewW / 2 - Screen.screenWidth;
            if (this.originX > this.worldSize - MainCanvas.screenWidth) {
                this.originX = this.worldSize - MainCanvas.screenWidth;
            }
            this.centerX = Screen.screenWidth - this.viewW / 2;
        }
        // Vertical handling mirrors the horizontal one, using viewH and the canvas height. The
        // origin is clamped at 0 and at worldSize minus the screen size.
        this.centerY = y;
        if (this.centerY < this.viewH / 2 - 1) {
            this.originY -= this.viewH / 2 - this.centerY;
            if (this.originY < 0L) {
                this.originY = 0L;
            }
            this.centerY = this.viewH / 2 - 1;
        }
        int canvasHeight = Screen.display.getCanvasHeight();
        if (this.centerY > canvasHeight - this.viewH / 2) {
            this.originY += this.centerY + this.viewH / 2 - canvasHeight;
            if (this.originY > this.worldSize - MainCanvas.screenHeight) {
                this.originY = this.worldSize - MainCanvas.screenHeight;
            }
            this.centerY = canvasHeight - this.viewH / 2;
        }
        // refreshTiles requests any newly visible tile, or only repaints when nothing is missing.
        this.refreshTiles();
    }

    public final boolean onKeyRepeated(int keyCode) {
        // Only the four arrow keys repeat. Other repeated keys are consumed without effect.
        if (
            keyCode == Screen.display.keyUp
            || keyCode == Screen.display.keyDown
            || keyCode == Screen.display.keyLeft
            || keyCode == Screen.display.keyRight
        ) {
            this.handleKey(keyCode);
        }
        return true;
    }

    public final boolean handleKey(int keyCode) {
        // While the device list shows, '#' returns to the map. Fire replaces the list with an
        // empty service list and connects to the selected device. Every other key is swallowed.
        if (this.listState == MapState.STATE_DEVICE_RESULTS) {
            if (MainCanvas.isHashKey(keyCode)) {
                this.showListForm();
                this.showMap();
            } else if (keyCode == Screen.display.keyFire) {
                int deviceIndex = this.deviceForm.selected;
                this.deviceForm = new ListMenu();
                this.deviceForm.setTitle("Сервисы");
                Screen.display.menu = this.deviceForm;
                this.deviceSource.connect(deviceIndex);
            }
            return true;
        }
        // With the popup menu open, '#' only closes it, and fire runs the selected entry.
        if (this.formState == MapState.FORM_STATE_SHOW_MENU) {
            if (MainCanvas.isHashKey(keyCode)) {
                this.hideMenu();
                return true;
            }
            if (keyCode == Screen.display.keyFire) {
                // Menu entries 1 and 2 become the key codes of '3' (zoom in) and '1' (zoom out),
                // which the map handling below then processes.
                int entry = this.menuForm.selected;
                if (entry == 1) {
                    keyCode = Canvas.KEY_NUM3;
                } else if (entry == 2) {
                    keyCode = Canvas.KEY_NUM1;
                } else {
                    if (entry == 3) {
                        this.hideMenu();
                        this.showSearch();
                        return true;
                    }
                    if (entry == 0) {
                        this.hideMenu();
                        this.showJams = !this.showJams;
                        MainCanvas.saveBoolean("general", 9, this.showJams);
                        this.refreshTiles();
                        return true;
                    }
                    if (entry == 4) {
                        this.hideMenu();
                        this.showObjectSearch();
                        return true;
                    }
                    if (entry == 5) {
                        this.hideMenu();
                        this.requestObjects();
                        return true;
                    }
                    if (entry == 6) {
                        this.hideMenu();
                        DtvPageState page = new DtvPageState(this);
                        page.setParams("1030", 0, null, null);
                        StatesManager.push(page);
                        return true;
                    }
                    if (entry == 7) {
                        this.hideMenu();
                        StatesManager.push(new DeviceSearchState(this));
                        return true;
                    }
                    if (entry == 8) {
                        this.hideMenu();
                        DtvPageState page = new DtvPageState(this);
                        page.setParams("1404", 0, null, null);
                        StatesManager.push(page);
                        return true;
                    }
                }
                this.hideMenu();
            }
            // Any other key, and fire on entries 1 and 2, closes the menu and then goes on to the
            // map handling below with its key code.
            this.hideMenu();
        }
        switch (this.state) {
            case STATE_VIEWING:
                // Key '1' zooms out by raising zoom. Key '3' and keyFire zoom in by lowering it.
                if (keyCode == Canvas.KEY_NUM1) {
                    if (this.zoom < MAX_ZOOM) {
                        this.zoomTo(this.zoom + 1);
                        this.refreshTiles();
                    }
                    break;
                }
                if (keyCode != Canvas.KEY_NUM3 && keyCode != Screen.display.keyFire) {
                    if (MainCanvas.isHashKey(keyCode)) {
                        StatesManager.push(this.parent);
                        break;
                    }
                    if (MainCanvas.isStarKey(keyCode)) {
                        this.showMenu();
                        break;
                    }
                    // Arrow keys move the cursor by an eighth of the screen width, 30 pixels at
                    // 240, and panTo scrolls once it passes the band. Other keys reach panTo with
                    // the cursor unchanged and only refresh.
                    int step = MainCanvas.screenWidth / 8;
                    int x = this.centerX;
                    int y = this.centerY;
                    if (keyCode == Screen.display.keyLeft) {
                        x -= step;
                    } else if (keyCode == Screen.display.keyRight) {
                        x += step;
                    } else if (keyCode == Screen.display.keyUp) {
                        y -= step;
                    } else if (keyCode == Screen.display.keyDown) {
                        y += step;
                    }
                    this.panTo(x, y);
                    break;
                }
                // zoomTo keeps the point under the cursor, now moved to the screen centre. At the
                // ends of 0..19 nothing changes and no tile is requested.
                if (this.zoom > MIN_ZOOM) {
                    this.zoomTo(this.zoom - 1);
                    this.refreshTiles();
                }
                break;
            case STATE_INPUT_SEARCHING_PARAMETERS:
                if (MainCanvas.isHashKey(keyCode)) {
                    this.showMap();
                } else if (MainCanvas.isStarKey(keyCode)) {
                    try {
                        // The first of rows 0 to 3 that reports checked picks the kind. With none
                        // checked it stays 0. Errors while reading the form are ignored, and
                        // nothing is sent.
                        int option = 0;
                        for (int k = 0; k < 4; k++) {
                            if (this.searchForm.isCheckboxChecked(k)) {
                                option = k;
                                break;
                            }
                        }

                        // Row 3 is the first input field after the two checkboxes and a caption,
                        // and an empty entry sends nothing. For search type 5, row 5 (the house
                        // field) is kept in searchHouse.
                        this.searchText = this.searchForm.getItemText(3);
                        if (!this.searchText.equals("")) {
                            switch (option) {
                                case 0:
                                    this.searchType = 5;
                                    this.searchHouse = this.searchForm.getItemText(5);
                                    this.requestSearch();
                                    break;
                                case 1:
                                    this.searchType = 8;
                                    this.requestSearch();
                                    break;
                            }
                        }
                    } catch (Exception _ex) {
                    }
                } else {
                    int row;
                    // Fire on an unchecked kind row (0 or 1) rebuilds the form for that kind,
                    // which checks that row and lays out its fields.
                    if (keyCode == Screen.display.keyFire && (row = this.searchForm.selected) >= 0 && row < 2 && !this.searchForm.isCheckboxChecked(row)) {
                        this.buildSearchForm();
                    }
                }
                break;
            case STATE_VIEW_SEARCH_RESULTS:
                if (MainCanvas.isHashKey(keyCode)) {
                    this.showSearch();
                } else if (MainCanvas.isStarKey(keyCode)) {
                    int row;
                    // '*' opens the selected result, or goes back to the map when nothing is
                    // selected. '#' returns to the search form kept from before.
                    if ((row = this.resultForm.selected) != -1) {
                        this.requestObject(row);
                    } else {
                        this.showMap();
                    }
                } else {
                    int row;
                    if (keyCode == Screen.display.keyFire && (row = this.resultForm.selected) != -1) {
                        this.requestObject(row);
                    }
                }
                break;
            case STATE_INPUT_OBJECT_SEARCH:
                if (MainCanvas.isHashKey(keyCode)) {
                    this.showMap();
                } else if (MainCanvas.isStarKey(keyCode)) {
                	String query;
                    // Row 1 is the text field under the caption. An empty query sends nothing.
                    if (!(query = this.objectSearchForm.getItemText(1)).equals("")) {
                        this.requestGoogleSearch(query);
                    }
                }
                break;
        }
        return true;
    }

    public final boolean onResult(HttpLoader response) {
        int loaderId;
        // Ids 200–299 come from currentRequest and are handled by requestType. Ids 300 and up come
        // from tileRequest and are handled by tileType.
        if ((loaderId = response.loaderId) >= 200) {
            if (loaderId < 300) {
                if (this.requestType == MapState.TYPE_OBJECTS) {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(response.data);
                    DataInputStream in = new DataInputStream(byteStream);
                    try {
                        int count = in.readInt();
                        // each record takes at least a byte, an int and two empty UTF strings
                        if (count < 0 || count > byteStream.available() / 9) {
                            throw new IOException("object count out of range");
                        }
                        // Example: with 90 bytes left after the count, up to 10 records pass the
                        // check. A count of 11 throws, and the catch sets objCount to 0 so no
                        // crosses are drawn.
                        this.objCount = count;
                        this.objTypes = new byte[this.objCount];
                        this.objIds = new int[this.objCount];
                        this.objLats = new String[this.objCount];
                        this.objLons = new String[this.objCount];
                        this.objX = new long[this.objCount];
                        this.objY = new long[this.objCount];
                        for (int k = 0; k < this.objCount; k++) {
                            this.objTypes[k] = in.readByte();
                            this.objIds[k] = in.readInt();
                            this.objLats[k] = in.readUTF();
                            this.objLons[k] = in.readUTF();
                        }

                        // Coordinates are projected only after every record is read. A short reply
                        // throws inside the loop, the catch leaves objCount at 0, and no partial
                        // list is drawn.
                        this.rebuildObjects();
                        if (this.objCount > 0) {
                            // The view centres on the first object.
                            this.originX = this.objX[0] - Screen.screenWidth / 2;
                            this.originY = this.objY[0] - Screen.display.getCanvasHeight() / 2;
                        }
                    } catch (Exception exception) {
                        this.objCount = 0;
                        DebugLog.printInfo("object coordinates are wrong");
                    } finally {
                        try {
                            in.close();
                        } catch (Exception _ex) {
                        }
                    }
                    this.showMap();
                } else if (this.requestType == 201) {
                    this.cancelRequests();
                    this.showGeoResults(response.data);
                } else if (this.requestType == MapState.TYPE_GOOGLE_SEARCH) {
                    this.cancelRequests();
                    try {
                        String reply;
                        // The reply is comma-separated, and the third and fourth fields are read
                        // as latitude and longitude. Example: "200,6,55.7,37.6" gives secondField
                        // 4, secondComma 5, thirdComma 10, latitude "55.7" and longitude "37.6". A
                        // parse failure is logged and the view stays put.
                        int secondField = (reply = new String(response.data)).indexOf(',') + 1;
                        int secondComma = reply.indexOf(',', secondField);
                        int thirdComma = reply.indexOf(',', secondComma + 1);
                        long y = this.latToY(reply.substring(secondComma + 1, thirdComma));
                        long x = this.lonToX(reply.substring(thirdComma + 1));
                        this.originY = y - Screen.display.getCanvasHeight() / 2;
                        this.originX = x - Screen.screenWidth / 2;
                        this.refreshTiles();
                    } catch (Exception exception1) {
                        DebugLog.printInfo("wrong google search data");
                    }
                    this.showMap();
                } else if (this.requestType == MapState.TYPE_OBJECTS_PAGE) {
                    // The reply is parsed into a new page screen, which is pushed over the map.
                    this.cancelRequests();
                    
                    DtvPageState page = new DtvPageState(this);
                    page.parsePage(response.data);
                    StatesManager.push(page);
                }
            } else {
                // The loader's priority carries the slot index that requestTileImage was given.
                int slot = response.priority;
                if (this.tileType == 303) {
                    // A traffic entry still empty here gets the blank image, so it counts as
                    // filled.
                    if (this.trafficImages[slot] == null) {
                        this.trafficImages[slot] = MapState.BLANK_IMAGE;
                    }
                    this.finishTiles();
                    this.refreshTiles();
                } else if (this.tileType == MapState.TYPE_GOOGLE_MOBILE_TILES || this.tileType == MapState.TYPE_GOOGLE_TILES) {
                    // A slot still empty here gets the status image, which onUpdate draws like any
                    // tile. The loader is then finished, and refreshTiles asks for the next
                    // missing tile.
                    if (this.tileImages[slot] == null) {
                        this.tileImages[slot] = Screen.display.statusImage;
                    }
                    DebugLog.printInfo("Tile[" + slot + "] - OK.");
                    this.finishTiles();
                    if (this.tileType == MapState.TYPE_GOOGLE_TILES && this.tileImages[slot].getWidth() == 100 && this.tileImages[slot].getHeight() == 100) {
                        this.tileImages[slot] = MapState.BLANK_IMAGE;
                    }
                    this.refreshTiles();
                } else if (this.tileType == 304) {
                    // The marker image reply is already stored. Finishing and refreshing moves
                    // loadMarkerImages on to the next marker.
                    this.finishTiles();
                    this.refreshTiles();
                }
                this.onUpdate();
            }
        }
        return true;
    }

    public final boolean onNetError(HttpLoader response, int code, String err) {
        int loaderId;
        if ((loaderId = response.loaderId) >= 200) {
            // A failed search clears currentRequest, and the error text is drawn below in every
            // case.
            if (loaderId < 300) {
                this.cancelRequests();
            } else {
                int slot = response.priority;
                // The first attempt for a tile goes to the app's server (serverUrl). On failure,
                // the same slot and tile are requested from the static-map service, and only a
                // failure there blanks the slot.
                if (this.tileType == MapState.TYPE_GOOGLE_MOBILE_TILES) {
                    this.requestTileImage(MapState.TYPE_GOOGLE_TILES, slot, this.tileZIndex, this.tileXIndex, this.tileYIndex);
                } else if (this.tileType == MapState.TYPE_GOOGLE_TILES) {
                    this.tileImages[slot] = MapState.BLANK_IMAGE;
                    this.finishTiles();
                    this.refreshTiles();
                } else if (this.tileType == 303) {
                    this.trafficImages[slot] = MapState.BLANK_IMAGE;
                    this.finishTiles();
                    this.refreshTiles();
                } else if (this.tileType == 304) {
                    // A failed marker image clears that marker's name. loadMarkerImages then skips
                    // it, and onUpdate keeps drawing its red dot.
                    this.imageNames.setElementAt(null, this.imageIndex);
                    this.finishTiles();
                    this.refreshTiles();
                }
                this.onUpdate();
            }
        }
        this.showError(code, err);
        return true;
    }

    public final boolean onServerError(HttpLoader response, int error, String err) {
        boolean errorHandled = false;

        int loaderId;
        if ((loaderId = response.loaderId) >= 200) {
            if (loaderId < 300) {
                this.cancelRequests();
            } else {
                int slot = response.priority;
                if (this.tileType == MapState.TYPE_GOOGLE_MOBILE_TILES) {
                    this.requestTileImage(MapState.TYPE_GOOGLE_TILES, slot, this.tileZIndex, this.tileXIndex, this.tileYIndex);
                    // A 400 from the server on the first tile attempt is not shown, because the
                    // static-map retry is already under way. Other codes are still drawn.
                    if (error == 400) {
                        errorHandled = true;
                    }
                } else if (this.tileType == MapState.TYPE_GOOGLE_TILES) {
                    this.tileImages[slot] = MapState.BLANK_IMAGE;
                    this.finishTiles();
                    this.refreshTiles();
                } else if (this.tileType == 303) {
                    this.trafficImages[slot] = MapState.BLANK_IMAGE;
                    this.finishTiles();
                    this.refreshTiles();
                } else if (this.tileType == 304) {
                    this.imageNames.setElementAt(null, this.imageIndex);
                    this.finishTiles();
                    this.refreshTiles();
                }
                this.onUpdate();
            }
        }
        if (!errorHandled) {
            this.showError(error, err);
        }
        return true;
    }

    public final boolean onTimer(int tickMs) {
        // While a tile or image download is pending, the status line shows its progress text. A
        // missing loader at that point stops the program through checkOrExit.
        if (this.tileType != MapState.TYPE_TILES) {
            DebugLog.checkOrExit(this.tileRequest != null, "MapState: onTimerEvent: loader3 != null");
            Screen.display.setStatusText(this.tileRequest.getProgressText());
        }
        if (this.pointerHeld) {
            // While the pointer is held, every second tick replays the press. holdTicks starts at
            // 0, so replays happen at ticks 1, 3, 5 and so on.
            if (this.holdTicks % 2 == 1) {
                this.onPointerPressed(this.pointerX, this.pointerY);
            }
            this.holdTicks++;
        }
        return true;
    }

    public final void onLocation(String lat, String lon) {
        lastLat = lat;
        lastLon = lon;
        // The point is kept in degrees for zoomTo and in world pixels for the dot. The view is
        // then recentred on it at the current zoom.
        highlightY = latToY(lat);
        highlightX = lonToX(lon);
        setPosition(this.zoom, lat, lon);
        this.refreshTiles();
    }

    /**
     * This draws straight onto the canvas and flushes at once, and the next onUpdate paints over
     * it.
     */
    private static void showError(int code, String err) {
        GameView gameview = MainCanvas.canvas;
        Graphics graphics = gameview.graphics;
        graphics.setColor(0xff0000);
        gameview.resetClip();
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        graphics.drawString("Код: " + code, 0, 5, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(err, 0, 40, Graphics.LEFT | Graphics.TOP);
        gameview.flushGraphics();
    }

    public final void onRequestComplete(HttpLoader response) {
        int loaderId = response.loaderId;
        byte[] data = response.data;
        if (loaderId >= 200) {
            if (loaderId < 300) {
                // An object reply is also read here into placeLats/placeLons. At most 100 records
                // are read, and each record's type byte and id are skipped. A read error just ends
                // the parse.
                if (this.requestType == MapState.TYPE_OBJECTS) {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(response.data);
                    DataInputStream in = new DataInputStream(byteStream);
                    try {
                        int count;
                        if ((count = in.readInt()) > 100) {
                            count = 100;
                        }
                        this.placeLats = new String[count];
                        this.placeLons = new String[count];
                        this.objX = new long[count];
                        this.objY = new long[count];
                        for (int i = 0; i < count; i++) {
                            in.read();
                            in.readInt();
                            this.placeLats[i] = in.readUTF();
                            this.placeLons[i] = in.readUTF();
                        }

                        this.rebuildObjects();
                    } catch (Exception exception) {
                    } finally {
                        try {
                            in.close();
                        } catch (Exception _ex) {
                        }
                    }
                }
            } else {
                if (this.tileType == MapState.TYPE_GOOGLE_TILES || this.tileType == MapState.TYPE_GOOGLE_MOBILE_TILES) {
                    try {
                        int slot = response.priority;
                        // The image goes into the slot named by the loader's priority. A decode
                        // failure is only logged and leaves the slot null; onResult then replaces
                        // a null slot with the status image.
                        this.tileImages[slot] = Image.createImage(data, 0, data.length);
                    } catch (Exception e) {
                        DebugLog.warn("cann't create google tile " + e.toString());
                    }
                } else if (this.tileType == 303) {
                    try {
                        int slot = response.priority;
                        this.trafficImages[slot] = Image.createImage(data, 0, data.length);
                    } catch (Exception e) {
                        DebugLog.warn("cann't create traffic tile " + e.toString());
                    }
                } else if (this.tileType == 304) {
                    // An image that fails to decode becomes the status image, which onUpdate draws
                    // as a red dot. Either way the result is stored for every marker that shares
                    // the requested name, so one download serves them all.
                    Image image;
                    try {
                        image = Image.createImage(data, 0, data.length);
                    } catch (Exception e) {
                        image = Screen.display.statusImage;
                    }
                    int size = this.imageNames.size();
                    String name = (String) this.imageNames.elementAt(this.imageIndex);
                    for (int i = 0; i < size; i++) {
                        String other;
                        if ((other = (String) this.imageNames.elementAt(i)) != null && name.equals(other)) {
                            this.imageList.setElementAt(image, i);
                        }
                    }
                }
            }
        }
    }

    public final void onUpdate() {
        GameView gameview = MainCanvas.canvas;
        Screen.display.clearCanvas();

        Graphics g = gameview.graphics;
        if (this.listState == MapState.STATE_DEVICE_RESULTS) {
            this.deviceForm.paint(g);
            Screen.display.drawStatusBar();
        } else if (this.state == MapState.STATE_VIEWING) {
            // The first tile column and row are the origin divided by 256. Tiles are walked across
            // and down while their left or top edge lies within the screen, and each is looked up
            // in the slot cache.
            int startTileX = (int) (this.originX / 256L);
            int startTileY = (int) (this.originY / 256L);
            int column = 0;

            for (long tileLeft = startTileX * 256; tileLeft <= this.originX + MainCanvas.screenWidth; column++) {
                int row = 0;
                long tileTop = startTileY * 256;
                while (tileTop <= this.originY + Screen.display.getCanvasHeight()) {
                    int tileSlot;
                    if ((tileSlot = this.findTile(startTileX + column, startTileY + row, this.zoom)) != -1 && this.tileImages[tileSlot] != null) {
                        // The tile corner sits at its world pixel minus the origin. Tiles without
                        // a slot or an image leave the cleared background.
                        g.drawImage(this.tileImages[tileSlot], (int) (tileLeft - this.originX), (int) (tileTop - this.originY), Graphics.LEFT | Graphics.TOP);
                    }
                    tileTop += 256;
                    row++;
                }
                tileLeft += 256;
            }

            g.setColor(0xff);
            // The cursor box is outlined in blue (0xff) around centerX/centerY.
            g.drawRect(this.centerX - this.viewW / 2, this.centerY - this.viewH / 2, this.viewW - 1, this.viewH - 1);
            g.setColor(0xff);

            // Each object is drawn as a 10-pixel cross centred on its projected point.
            for (int i = 0; i < this.objCount; i++) {
                int x = (int) (this.objX[i] - this.originX);
                int y = (int) (this.objY[i] - this.originY);
                int top = y - 5;
                int bottom = y + 5;
                int left = x - 5;
                int right = x + 5;
                g.drawLine(left, y, right, y);
                g.drawLine(x, top, x, bottom);
            }

            int markerCount = this.markerX.length;
            for (int i = 0; i < markerCount; i++) {
            	Image image;
                // The status image stands for an image that failed to decode. Such markers, and
                // those still loading, are drawn as red dots of radius screenWidth / 30, which is 8
                // pixels at 240. A loaded image is centred on its point.
                if ((image = (Image)this.imageList.elementAt(i)) != null && image != Screen.display.statusImage) {
                    g.drawImage(image, (int)(this.markerX[i] - this.originX), (int)(this.markerY[i] - this.originY), Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    int radius = Screen.screenWidth / 30;
                    g.setColor(0xff0000);
                    g.fillArc((int)(this.markerX[i] - this.originX) - radius, (int)(this.markerY[i] - this.originY) - radius, radius * 2, radius * 2, 0, 360);
                }
            }

            // -1 means onLocation has not set a highlight yet. Its dot radius is screenWidth / 40,
            // which is 6 pixels at 240.
            if (this.highlightX != -1L) {
                int radius = Screen.screenWidth / 40;
                g.setColor(255);
                g.fillArc((int) (this.highlightX - this.originX) - radius, (int) (this.highlightY - this.originY) - radius, radius * 2, radius * 2, 0, 360);
            }
        } else {
            if (this.state == MapState.STATE_INPUT_SEARCHING_PARAMETERS) {
                this.searchForm.paint(g);
            } else if (this.state == MapState.STATE_VIEW_SEARCH_RESULTS) {
                this.resultForm.paint(g);
            } else if (this.state == MapState.STATE_INPUT_OBJECT_SEARCH) {
                this.objectSearchForm.paint(g);
            }
        }
        if (this.formState == MapState.FORM_STATE_SHOW_MENU) {
            this.menuForm.paint(g);
        }
        gameview.flushGraphics();
    }

    private void zoomTo(int newZoom) {
        // Adding the cursor offset turns the origin into the world point under the cursor. Scaling
        // it by newWorldSize/oldWorldSize finds the same place at the new zoom. Example: going
        // from zoom 10 to 9 doubles worldSize, so point 1000 becomes 2000 and a 240-pixel screen
        // gets originX 2000 − 120 = 1880. The products stay below 2^54, which fits in a long.
        this.originX += this.centerX;
        long pointX = this.originX;
        long oldWorldSize = this.worldSize;
        this.originY += this.centerY;
        long pointY = this.originY;
        this.zoom = newZoom;
        this.scale = 1 << MAX_ZOOM - newZoom;
        this.worldSize = 256 * this.scale;
        this.originX = pointX * this.worldSize / oldWorldSize;
        this.originY = pointY * this.worldSize / oldWorldSize;
        this.originX -= MainCanvas.screenWidth >> 1;
        this.originY -= Screen.display.getCanvasHeight() >> 1;
        // Objects, markers and the located point are reprojected, because their world pixels
        // depend on worldSize. The cursor returns to the centre, next to the kept point.
        this.rebuildObjects();
        this.centerX = (Screen.screenWidth >> 1) - 1;
        this.centerY = (Screen.display.getCanvasHeight() >> 1) - 1;
        this.rebuildMarkers();
        if (this.lastLat != null) {
            this.highlightX = this.lonToX(this.lastLon);
            this.highlightY = this.latToY(this.lastLat);
        }
    }

    private void rebuildMarkers() {
        // The marker arrays are replaced with one point per stored latitude. The latitude and
        // longitude vectors must have the same length.
        int count = this.latStrings.size();
        this.markerX = new long[count];
        this.markerY = new long[count];
        for (int j = 0; j < count; j++) {
            this.markerX[j] = this.lonToX((String) this.lonStrings.elementAt(j));
            this.markerY[j] = this.latToY((String) this.latStrings.elementAt(j));
        }
    }

    /**
     * Each object is projected with the same formulas as lonToX and latToY: objLons gives objX
     * and objLats gives objY.
     */
    private void rebuildObjects() {
        // Uses worldSize as it stands, so zoomTo calls this only after changing zoom.
        for (int i = 0; i < this.objCount; i++) {
            GeoCoord lat = new GeoCoord(this.objLats[i]);
            GeoCoord x = new GeoCoord(this.objLons[i]);
            x.add(180);
            x.multiply(this.worldSize);
            x.divide(360);
            this.objX[i] = x.toLong();
            lat.multiplyBy(GeoCoord.PI);
            lat.divide(180);
            GeoCoord y = new GeoCoord(lat);
            y.sin();
            GeoCoord denominator = new GeoCoord(1);
            denominator.subtract(y);
            y.add(1);
            y.divideBy(denominator);
            y.log();
            y.multiply(this.worldSize);
            y.divideBy(GeoCoord.PI);
            y.divide(-4);
            y.add(this.worldSize / 2);
            this.objY[i] = y.toLong();
        }
    }

    private void refreshTiles() {
        // While a download is pending, only a repaint happens. Its callback calls refreshTiles
        // again once it finishes.
        if (this.tileType != MapState.TYPE_TILES) {
            this.onUpdate();
            return;
        }
        int startTileX = (int) (this.originX / 256L);
        int startTileY = (int) (this.originY / 256L);
        int column = 0;
        // Tiles are checked column by column over the visible area. The bottom bound leaves out
        // the last fontHeight rows of the screen.
        for (int tileLeft = startTileX * 256; tileLeft <= this.originX + MainCanvas.screenWidth; column++) {
            int row = 0;
            for (int tileTop = startTileY * 256; tileTop <= this.originY + MainCanvas.screenHeight - MainCanvas.fontHeight; row++) {
                int tileX = startTileX + column;
                int tileY = startTileY + row;

                if (this.findTile(tileX, tileY, this.zoom) == -1) {
                    // first slot not holding a tile of the visible area
                    int i;
                    // A slot is free if it holds another zoom, or a tile outside the
                    // tileCols×tileRows window that starts at the first visible tile. The first
                    // free slot is taken.
                    for (i = 0; i < this.tileCount && this.tileZoomCache[i] == this.zoom && this.tileXCache[i] >= startTileX && this.tileXCache[i] <= (startTileX + this.tileCols) - 1 && this.tileYCache[i] >= startTileY && this.tileYCache[i] <= (startTileY + this.tileRows) - 1; i++) {
                    }
                    DebugLog.checkOrExit(i < this.tileCount, "MapState.refresh(): free < MEM_CACHE_TILE_NUBER");
                    this.tileXCache[i] = tileX;
                    this.tileYCache[i] = tileY;
                    this.tileZoomCache[i] = this.zoom;
                    this.trafficImages[i] = null;
                    this.tileImages[i] = null;
                    // Only one tile is requested per call, always through the server path first.
                    // The reply's callback repeats this scan for the next missing tile.
                    this.requestTileImage(MapState.TYPE_GOOGLE_MOBILE_TILES, i, this.zoom, tileX, tileY);
                    this.onUpdate();
                    return;
                }
                tileTop += 256;
            }
            tileLeft += 256;
        }
        // With every visible tile present, marker images load next.
        this.loadMarkerImages();
        this.onUpdate();
    }

    private void buildSearchForm() {
        DebugLog.checkOrExit(this.state == STATE_INPUT_SEARCHING_PARAMETERS, "MapState.refreshSearchingParametersForm(): state2 == STATE_INPUT_SEARCHING_PARAMETERS");
        String[] options = {"адрес", "автобус"};
        // The kind row selected in the old form, or 0 for a new form, picks the fields built below
        // and becomes the checked row of the new form.
        int selected = 0;
        if (this.searchForm != null) {
            selected = this.searchForm.selected;
        }
        this.searchForm = new ListMenu();
        this.searchForm.setWidth(MainCanvas.screenWidth);
        this.searchForm.height = MainCanvas.screenHeight - MainCanvas.fontHeight;
        this.searchForm.setTitle("Поиск");
        for (int option = 0; option < options.length; option++) {
            int item = this.searchForm.addCheckbox(options[option]);
            this.searchForm.setItemSelectable(item, true);
        }

        // For kind 0, rows 0 and 1 are the kinds, rows 2 and 3 the street caption and field, and
        // rows 4 and 5 the house caption and field; handleKey reads rows 3 and 5. Kind 1 has only
        // the route caption and field, at rows 2 and 3.
        int label;
        switch (selected) {
            case 0:
                label = this.searchForm.addTextBlock();
                this.searchForm.setItemText(label, "Улица");
                int streetField = this.searchForm.addButton();
                this.searchForm.setItemSelectable(streetField, true);
                label = this.searchForm.addTextBlock();
                this.searchForm.setItemText(label, "Дом");
                int houseField = this.searchForm.addButton();
                this.searchForm.setItemSelectable(houseField, true);
                break;
            case 1:
                label = this.searchForm.addTextBlock();
                this.searchForm.setItemText(label, "Маршрут");
                int routeField = this.searchForm.addButton();
                this.searchForm.setItemSelectable(routeField, true);
                break;
            case 2:
                label = this.searchForm.addTextBlock();
                this.searchForm.setItemText(label, "Объект");
                int objectField = this.searchForm.addButton();
                this.searchForm.setItemSelectable(objectField, true);
                break;
            case 3:
                label = this.searchForm.addTextBlock();
                this.searchForm.setItemText(label, "Фамилия");
                int surnameField = this.searchForm.addButton();
                this.searchForm.setItemSelectable(surnameField, true);
                label = this.searchForm.addTextBlock();
                this.searchForm.setItemText(label, "Имя");
                int nameField = this.searchForm.addButton();
                this.searchForm.setItemSelectable(nameField, true);
                break;
            default:
                break;
        }
        this.searchForm.layout();
        this.searchForm.selectItem(selected);
        this.searchForm.setCheckboxChecked(selected, true);
        Screen.display.menu = this.searchForm;
        this.onUpdate();
    }

    private void showMap() {
        // Leaving a form drops it through clearForms, so the next search starts a new form. The
        // refresh then fetches any missing tile and repaints.
        this.clearForms();
        this.state = STATE_VIEWING;
        Screen.display.showScreen(MainCanvas.canvas);
        Screen.display.showStatus("меню", "назад");
        Screen.display.menu = null;
        this.refreshTiles();
    }

    private void showSearch() {
        this.clearForms();
        this.state = STATE_INPUT_SEARCHING_PARAMETERS;
        Screen.display.showStatus("далее", "назад");
        // A form that is still kept is shown again with its entries; this happens when returning
        // from the result list, whose state clearForms leaves alone. Otherwise a new form is
        // built.
        if (this.searchForm == null) {
            this.buildSearchForm();
        } else {
            this.onUpdate();
        }
        
        Screen.display.menu = this.searchForm;
    }

    private void showObjectSearch() {
        this.state = STATE_INPUT_OBJECT_SEARCH;
        // A new form is built each time, so a previous query is not kept.
        this.objectSearchForm = new ListMenu();
        this.objectSearchForm.setWidth(Screen.screenWidth);
        this.objectSearchForm.height = Screen.display.getCanvasHeight();

        int caption = this.objectSearchForm.addTextBlock();
        this.objectSearchForm.setItemFont(caption, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        this.objectSearchForm.setItemText(caption, "Объект для поиска");

        int field = this.objectSearchForm.addButton();
        this.objectSearchForm.setItemFont(field, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        this.objectSearchForm.setItemSelectable(field, true);

        Screen.display.menu = this.objectSearchForm;
        Screen.display.showStatus("далее", "назад");
        this.onUpdate();
    }

    private void clearForms() {
        // Only the two input forms are dropped. In any other state nothing changes, including the
        // display menu.
        switch (this.state) {
            case STATE_INPUT_SEARCHING_PARAMETERS:
                this.searchForm = null;
                break;
            case STATE_INPUT_OBJECT_SEARCH:
                this.objectSearchForm = null;
                break;
            default:
                return;
        }

        Screen.display.menu = null;
    }

    private void cancelRequests() {
        this.cancelLoader();
        Screen.display.setStatusText(null);
        this.requestType = MapState.TYPE_NONE;
    }

    private void requestSearch() {
        // A pending search is cancelled first, because currentRequest holds one request at a time.
        this.cancelLoader();
        this.requestType = 201;
        String url = Screen.display.serverUrl;
        url = url + "GetGPSObjects.php";
        this.currentRequest = Screen.display.createRequest(this.requestType, url);
        this.currentRequest.setParam("type", this.searchType);
        this.currentRequest.setParam("key", this.searchText);
        this.currentRequest.setParam("pin", Screen.display.pin);
        
        this.currentRequest.start();
    }

    private void requestObject(int row) {
        this.cancelLoader();
        this.requestType = TYPE_OBJECTS;
        String url = Screen.display.serverUrl;
        url = url + "GetGPSObjects.php";

        this.currentRequest = Screen.display.createRequest(this.requestType, url);
        this.currentRequest.setParam("type", this.resultTypes[row]);
        this.currentRequest.setParam("id", this.resultIds[row]);
        // Records of type 5, the address kind, also send the house number entered earlier.
        if (this.resultTypes[row] == 5) {
            this.currentRequest.setParam("house", this.searchHouse);
        }
        this.currentRequest.setParam("pin", Screen.display.pin);
        this.currentRequest.start();
    }

    private void requestGoogleSearch(String query) {
        this.cancelLoader();
        this.requestType = TYPE_GOOGLE_SEARCH;
        // The query passes through MainCanvas.toHexEscaped before going into the URL. This request
        // is built directly rather than through createRequest.
        query = MainCanvas.toHexEscaped(query);
        String url = "http://maps.google.com/maps/geo?output=csv&key=YOUR_GOOGLE_MAPS_API_KEY&q=" + query;
        this.currentRequest = new HttpLoader(this.requestType, url);

        this.currentRequest.setParam("pin", Screen.display.pin);
        this.currentRequest.start();
    }

    private void requestObjects() {
        this.cancelLoader();
        this.requestType = TYPE_OBJECTS_PAGE;
        String url = Screen.display.serverUrl;
        url = url + "DTVPage.php";
        this.currentRequest = Screen.display.createRequest(this.requestType, url);
        this.currentRequest.setParam("obj", "1110");
        this.currentRequest.setParam("pin", Screen.display.pin);
        this.currentRequest.setParam("param", 14948);
        
        // The same screen bound is sent and also kept in DtvPageState.DEFAULT_BOUND.
        DtvPageState.DEFAULT_BOUND = this.yToString(this.originY) + ',' + this.xToString(this.originX) + ':' + this.yToString(this.originY + Screen.display.getCanvasHeight() - 1L) + ',' + this.xToString(this.originX + Screen.screenWidth - 1L);
        this.currentRequest.setParam("bound", DtvPageState.DEFAULT_BOUND);
        this.currentRequest.start();
    }

    private void cancelLoader() {
        // Only the four search types have a live currentRequest. With TYPE_NONE the loader is left
        // alone.
        switch (this.requestType) {
            case 201:
            case TYPE_OBJECTS:
            case TYPE_GOOGLE_SEARCH:
            case TYPE_OBJECTS_PAGE:
                this.currentRequest.restart();
                this.currentRequest = null;
                Screen.display.setStatusText(null);
                break;
        }
    }

    private void finishTiles() {
        // Cancels any tile download and marks none as pending, which lets refreshTiles request
        // again.
        this.cancelTileLoader();
        Screen.display.setStatusText(null);
        this.tileType = MapState.TYPE_TILES;
    }

    private void requestTileImage(int type, int priority, int tileZ, int tileX, int tileY) {
        this.cancelTileLoader();
        this.tileType = type;
        this.tileXIndex = tileX;
        this.tileYIndex = tileY;
        this.tileZIndex = tileZ;
        // The tile's centre pixel is turned back into degrees with the same formulas as xToString
        // and yToString. Example: at zoom 19 (worldSize 256), tile 0,0 has centre 128,128, which
        // gives longitude 0 and latitude 0.
        long pixelX = tileX * TILE_SIZE + 128;
        long pixelY = tileY * TILE_SIZE + 128;
        long scaledX = (pixelX - (this.worldSize >> 1)) * 360L;
        GeoCoord lonCoord = new GeoCoord(scaledX);
        lonCoord.divide(this.worldSize);
        String lon = lonCoord.toString();
        long negY = -(pixelY - (this.worldSize >> 1));
        GeoCoord latCoord = new GeoCoord(negY);
        latCoord.multiplyBy(GeoCoord.TWO_PI);
        latCoord.divide(this.worldSize);
        latCoord.exp();
        latCoord.atan();
        latCoord.multiply(2);
        latCoord.subtract(GeoCoord.HALF_PI);
        latCoord.multiply(180);
        latCoord.divideBy(GeoCoord.PI);
        String lat = latCoord.toString();

        String format = "gif";
        // The static-map URL asks for a 256×256 image centred on that point at level 19 − tileZ.
        // The server URL names the tile by column, row and level instead.
        if (type == TYPE_GOOGLE_TILES) {
            String url = "http://maps.google.com/staticmap";
            url = url + "?size=" + TILE_SIZE + 'x' + TILE_SIZE + "&maptype=mobile&key=YOUR_GOOGLE_MAPS_API_KEY&format=" + format + '&' + "center=" + lat + ',' + lon + '&' + "zoom=" + (MAX_ZOOM - tileZ);
            this.tileRequest = new HttpLoader(this.tileType, url);

        } else {
            String url = Screen.display.serverUrl;
            url = url + "GetMapTile2.php";
            url = url + "?x=" + tileX + "&y=" + tileY + "&Level=" + (MAX_ZOOM - tileZ) + "&size=" + TILE_SIZE + "&png=1";
            this.tileRequest = Screen.display.createRequest(this.tileType, url);
            this.tileRequest.setParam("pin", Screen.display.pin);
        }
        // priority carries the slot index back to the callbacks, and the listener routes those
        // callbacks to this screen.
        this.tileRequest.priority = priority;
        this.tileRequest.listener = this;
        this.tileRequest.start();
    }

    private void loadMarkerImages() {
        this.cancelTileLoader();
        int size = this.imageNames.size();
        this.imageNames.elements();
        for (int i = 0; i < size; i++) {
            String name;
            // Each marker with a name but no image shares an earlier marker's image of the same
            // name, takes one from loadInterfaceImage, or starts a download and returns. The reply
            // leads to refreshTiles, which calls this again for the remaining markers.
            if ((name = (String) this.imageNames.elementAt(i)) != null && this.imageList.elementAt(i) == null) {
                int j = 0;
                while (true) {
                    if (j >= i) {
                        Image cached;
                        if ((cached = MainCanvas.loadInterfaceImage(name)) != null) {
                            this.imageList.setElementAt(cached, i);
                            break;
                        }
                        this.tileType = 304;
                        this.tileRequest = Screen.display.createRequest(this.tileType, Screen.display.serverUrl + "GetInterfaceImage.php");
                        this.imageIndex = i;
                        this.tileRequest.setParam("id", name);
                        this.tileRequest.setParam("screen_width", MainCanvas.screenWidth);
                        this.tileRequest.setParam("screen_height", MainCanvas.screenHeight);
                        this.tileRequest.setParam("pin", Screen.display.pin);
                        this.tileRequest.listener = this;
                        this.tileRequest.start();
                        return;
                    }
                    // an earlier marker with the same image shares it
                    String other;
                    if ((other = (String) this.imageNames.elementAt(j)) != null && other.equals(name)) {
                        this.imageList.setElementAt(this.imageList.elementAt(j), i);
                        break;
                    }
                    j++;
                }
            }
        }
        // Reaching this point means no download was started, so the tile loader is reset to idle.
        this.finishTiles();
    }

    private void showGeoResults(byte[] data) {
        this.state = STATE_VIEW_SEARCH_RESULTS;
        Screen.display.showStatus("далее", "назад");
        this.resultForm = new ListMenu();
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteStream);
        this.resultForm = new ListMenu();
        this.resultForm.setTitle("Результаты поиска");
        this.resultForm.setWidth(MainCanvas.screenWidth);
        this.resultForm.height = MainCanvas.screenHeight - MainCanvas.fontHeight;
        try {
            int count = in.readInt();
            // each record takes at least a byte, an int and an empty UTF string
            if (count < 0 || count > byteStream.available() / 7) {
                throw new IOException("result count out of range");
            }
            // Example: with 70 bytes left after the count, up to 10 results pass the check. A read
            // error is only logged, and the rows read so far are kept.
            this.resultTypes = new byte[count];
            this.resultIds = new int[count];
            for (int i = 0; i < count; i++) {
                this.resultTypes[i] = in.readByte();
                this.resultIds[i] = in.readInt();
                String title = in.readUTF();
                int item = this.resultForm.addTextBlock();
                this.resultForm.setItemText(item, title);
                this.resultForm.setItemSelectable(item, true);
            }
        } catch (Exception exception) {
            DebugLog.printInfo("wrong geoobject searching result");
        } finally {
            try {
                in.close();
            } catch (Exception _ex) {
            }
        }
        Screen.display.menu = this.resultForm;
        this.onUpdate();
    }

    private void cancelTileLoader() {
        // Only the download types hold a live tileRequest. TYPE_TILES leaves it alone.
        switch (this.tileType) {
            case TYPE_GOOGLE_TILES:
            case TYPE_GOOGLE_MOBILE_TILES:
            case 303:
            case 304:
                this.tileRequest.restart();
                this.tileRequest = null;
                break;
        }
    }

    private void hideMenu() {
        this.clearMenu();
        // 400 marks the menu as closed.
        this.formState = 400;
        Screen.display.showStatus("меню", "назад");
        this.onUpdate();
    }

    private void showMenu() {
        this.clearMenu();
        this.formState = MapState.FORM_STATE_SHOW_MENU;
        String entries[] = {
            "показать пробки",
            "увеличить (3)",
            "уменьшить (1)",
            "поиск",
            "Google поиск",
            "объекты на карте",
            "выбрать город",
            "найти меня",
            "помощь"
        };
        // Entry 0 offers to hide or to show depending on showJams.
        if (this.showJams) {
            entries[0] = "скрыть пробки";
        }
        // Entry positions must match the indexes that handleKey tests: 0 toggles showJams, 1 zooms
        // in, 2 zooms out, 3 opens search, 4 opens Google search, 5 requests objects, 6 and 8 open
        // pages and 7 opens device search.
        this.menuForm = Screen.buildMenu(entries);
        Screen.display.showStatus(null, "скрыть");
        Screen.display.menu = this.menuForm;
        this.onUpdate();
    }

    private void clearMenu() {
        switch (this.formState) {
            // Falls through to default with no effect. Only an open menu clears the display menu.
            case FORM_STATE_SHOW_MENU:
                this.menuForm = null;
                Screen.display.menu = null;
            default:
                break;
        }
        return;
    }

    private void showListForm() {
        // Any device list is taken off the display before listState goes back to the search value.
        this.clearListForm();
        this.listState = MapState.STATE_DEVICE_SEARCH;
    }

    private void clearListForm() {
        switch (this.listState) {
            case STATE_DEVICE_RESULTS:
                Screen.display.menu = null;
            default:
                break;
        }
        return;
    }

    private int findTile(final int tileX, final int tileY, final int tileZoom) {
        // A linear scan returns the first slot matching all three values, or -1. A match may still
        // have a null image while its tile loads.
        for (int i = 0; i < tileCount; i++)
            if (this.tileXCache[i] == tileX && this.tileYCache[i] == tileY && this.tileZoomCache[i] == tileZoom) {
                return i;
            }

        return -1;
    }

    // Mercator projection of a latitude onto the world pixel row
    private long latToY(String lat) {
        // Example: at worldSize 256, latitude 0 gives sin 0, ln 1 = 0 and row 128. Northern
        // latitudes give smaller rows, so north is up.
        GeoCoord phi = new GeoCoord(lat);
        phi.multiplyBy(GeoCoord.PI);
        phi.divide(180);
        GeoCoord y = new GeoCoord(phi);
        y.sin();
        GeoCoord denominator = new GeoCoord(1);
        denominator.subtract(y);
        y.add(1);
        y.divideBy(denominator);
        y.log();
        y.multiply(this.worldSize);
        y.divideBy(GeoCoord.PI);
        y.divide(-4);
        y.add(this.worldSize / 2);
        return y.toLong();
    }

    private long lonToX(String lon) {
        // Example: at worldSize 256, longitude 90 gives (90 + 180)·256/360 = 192, and −180 gives
        // 0.
        GeoCoord x = new GeoCoord(lon);
        x.add(180);
        x.multiply(this.worldSize);
        x.divide(360);
        return x.toLong();
    }

    private String xToString(long x) {
        // Inverse of lonToX. Example: at worldSize 256, x 192 gives (192 − 128)·360/256 = 90.
        long scaled = (x - (this.worldSize >> 1)) * 360L;
        GeoCoord lon = new GeoCoord(scaled);
        lon.divide(this.worldSize);
        return lon.toString();
    }

    // inverse Mercator: world pixel row back to a latitude
    private String yToString(long y) {
        // Example: y equal to worldSize/2 gives exp(0) = 1 and atan 1 = π/4. Twice that minus π/2
        // is 0, so the latitude is 0.
        long negY = -(y - (this.worldSize >> 1));
        GeoCoord lat = new GeoCoord(negY);
        lat.multiplyBy(GeoCoord.TWO_PI);
        lat.divide(this.worldSize);
        lat.exp();
        lat.atan();
        lat.multiply(2);
        lat.subtract(GeoCoord.HALF_PI);
        lat.multiply(180);
        lat.divideBy(GeoCoord.PI);
        return lat.toString();
    }
}
