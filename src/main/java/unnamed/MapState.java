package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapState extends Screen implements NetListener {
    public final void setParent(Screen screen) {
        parent = screen;
    }

    private final static int MAX_ZOOM = 19;
    private final static int MIN_ZOOM = 0;
    
    private final static int STATE_VIEWING = 100;
    private final static int STATE_INPUT_SEARCHING_PARAMETERS = 101;
    private final static int STATE_VIEW_SEARCH_RESULTS = 102;
    private final static int STATE_INPUT_OBJECT_SEARCH = 103;
    
    private int state;
    private int requestType;
    private int tileType;
    private int formState;
    private int listState;
    
    private final static int FORM_STATE_SHOW_MENU = 401;
    
    private final static int TYPE_OBJECTS = 202;
    private final static int TYPE_GOOGLE_SEARCH = 203;
    private final static int TYPE_DEVICE_SEARCH = 204;
    
    private final static int TYPE_NONE = 200;
    private final static int TYPE_GOOGLE_TILES = 301;
    private final static int TYPE_GOOGLE_MOBILE_TILES = 302;
    private final static int TYPE_TILES = 300;
    
    private final static int STATE_DEVICE_SEARCH = 500;
    private final static int STATE_DEVICE_RESULTS = 501;
    
    private final static int TILE_SIZE = 256;

    public static final Image BLANK_IMAGE = Image.createImage(1, 1);
    private final int tileCols;
    private final int tileRows;
    private final int tileCount;
    private int zoom;
    public static MapState instance;
    private int worldSize;
    private int scale;
    private int[] tileZoomCache;
    private int[] tileXCache;
    private int[] tileYCache;
    private Image[] tileImages;
    private Image[] trafficImages;
    private long originX;
    private long originY;
    private String[] placeNames;
    private String[] placeDescs;
    private long[] objX;
    private long[] objY;
    private HttpLoader currentRequest;
    private HttpLoader tileRequest;
    private ImageCache cache;
    private ListMenu searchForm;
    private ListMenu resultForm;
    private ListMenu deviceForm;
    private int searchType;
    private String searchText;
    private String searchStreet;
    private byte[] resultTypes;
    private int[] resultIds;
    private int objCount;
    private byte[] objTypes;
    private int[] objIds;
    private String[] objLocations;
    private String[] objNames;
    private ListMenu menuForm;
    private boolean hideJams;
    private int centerX;
    private int centerY;
    private int viewW;
    private int viewH;
    private ListMenu infoForm;
    private int tileXIndex;
    private int tileYIndex;
    private int tileZIndex;
    private Vector latStrings = new Vector();
    private Vector lonStrings = new Vector();
    private Vector imageNames = new Vector();
    private Vector imageList = new Vector();
    private long[] markerX;
    private long[] markerY;
    private int imageIndex;
    private BtHandler deviceSource;
    private String lastLat;
    private String lastLon;
    private long highlightX = -1;
    private long highlightY = -1;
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
            // The stored level counts the other way (19 − zoom), matching what onHide saves. If
            // stored values are missing or unparsable, the exception is logged and the origin
            // stays at 0.
            this.zoom = MapState.MAX_ZOOM - MainCanvas.loadInt("general", 17);
            String s = MainCanvas.loadString("general", 16);
            String s1 = MainCanvas.loadString("general", 15);
            
            this.setPosition(this.zoom, s1, s);
        } catch (Exception exception) {
            DebugLog.printInfo("cann't parce position data");
        }
        // objCount is 0 here, so rebuildObjects does not touch the object arrays created on the
        // next line.
        this.rebuildObjects();
        this.objX = this.objY = new long[0];
        this.placeNames = this.placeDescs = new String[0];

        this.cache = new ImageCache("map");
        this.hideJams = MainCanvas.loadBoolean("general", 9);
        // The view box is half the screen in each direction and starts centred.
        this.centerX = Screen.screenWidth >> 1;
        this.centerY = Screen.display.getCanvasHeight() >> 1;
        this.viewW = Screen.screenWidth >> 1;
        this.viewH = Screen.display.getCanvasHeight() >> 1;
    }

    /**
     * The four vectors stay parallel, and imageList gets a null entry until the image is loaded.
     */
    public final void addPlace(String lat, String lon, String imageName) {
        this.latStrings.addElement(lat);
        this.lonStrings.addElement(lon);
        this.imageNames.addElement(imageName);
        this.imageList.addElement((Image) null);
    }

    public final void clearPlaces() {
        this.latStrings.removeAllElements();
        this.lonStrings.removeAllElements();
        this.imageNames.removeAllElements();
        this.imageList.removeAllElements();
    }

    public final void setPosition(int newZoom, String lat, String lon) {
        DebugLog.checkOrExit(newZoom >= MIN_ZOOM && newZoom <= MAX_ZOOM, "MapState.setPosition(): zoom >= MIN_ZOOM && zoom <= MAX_ZOOM");

        this.zoom = newZoom;
        // Lower zoom values mean more detail: scale is 2^(19 − zoom) and the world is 256 · scale
        // pixels square. Zoom 19 fits the whole world in one 256-pixel tile, and zoom 0 makes it
        // 2^27 = 134,217,728 pixels wide.
        this.scale = 1 << MAX_ZOOM - newZoom;
        this.worldSize = 256 * this.scale;
        // The origin is the world pixel at the canvas top-left, so the given point lands in the
        // middle of the screen.
        this.originX = this.lonToX(lon) - Screen.screenWidth / 2;
        this.originY = this.latToY(lat) - Screen.display.getCanvasHeight() / 2;
    }

    public final void onShow() {
        instance = this;
        this.rebuildMarkers();
        Screen.display.showStatus("меню", "назад");
        if (!ImageCache.isUpToDate("map", 1)) {
            ImageCache.create("map", 1, 100, 1000000);
        }
        // If the cache store still won't open, it is deleted and created once more. On a second
        // failure the parent screen is shown instead of the map.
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
        // Any earlier request is cancelled and menus are closed before the map is shown, which
        // starts tile loading.
        this.cancelRequests();
        this.finishTiles();
        this.hideMenu();
        this.showListForm();
        this.showMap();
    }

    public final void onHide() {
        this.cache.store();
        int i = MapState.MAX_ZOOM - this.zoom;
        String s = this.xToString(this.originX + Screen.screenWidth / 2);
        String s1 = this.yToString(this.originY + Screen.display.getCanvasHeight() / 2);
        // Keys 15, 16 and 17 hold the centre latitude, the centre longitude and the level 19 −
        // zoom, which the constructor reads back.
        MainCanvas.saveString("general", 15, s1);
        MainCanvas.saveString("general", 16, s);
        MainCanvas.saveInt("general", 17, i);
        // The bound is "topLat,leftLon:bottomLat,rightLon" for the current screen, in the same
        // format requestObjects sends.
        DtvPageState.DEFAULT_BOUND = this.yToString(this.originY) + ',' + this.xToString(this.originX) + ':' + this.yToString(this.originY + Screen.display.getCanvasHeight() - 1) + ',' + this.xToString(this.originX + Screen.screenWidth - 1);
        Screen.display.hideStatus();
        this.cancelRequests();
        this.finishTiles();
        this.hideMenu();
        // Replacing the slot arrays drops all cached tile images while the screen is hidden.
        this.tileZoomCache = new int[this.tileCount];
        this.tileXCache = new int[this.tileCount];
        this.tileYCache = new int[this.tileCount];
        this.tileImages = new Image[this.tileCount];
        this.trafficImages = new Image[this.tileCount];
    }

    public final void onBtDeviceDiscovered(int i) {
        DebugLog.printInfo("onBtDeviceDiscovered");
        try {
            int j = this.deviceForm.addTextBlock();
            this.deviceForm.setItemText(j, this.deviceSource.getDeviceName(i));
            this.deviceForm.setItemSelectable(j, true);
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
        int i = this.deviceForm.addTextBlock();
        this.deviceForm.setItemText(i, "complete");
        this.onUpdate();
    }

    public final void onBtServiceSearchCompleted() {
        Vector vector = this.deviceSource.getDevices();
        for (int i = 0; i < vector.size(); i++) {
            int j = this.deviceForm.addTextBlock();
            this.deviceForm.setItemText(j, (String) vector.elementAt(i));
        }

        int j = this.deviceForm.addTextBlock();
        this.deviceForm.setItemText(j, "complete");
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
        // Presses on the bottom status line, fontHeight pixels tall, do not pan the map.
        if (y <= MainCanvas.screenHeight - MainCanvas.fontHeight) {
            this.panTo(x, y);
            return true;
        }
        return false;
    }

    public final boolean onPointerDragged(int x, int y) {
        return this.onPointerPressed(x, y);
    }

    private void panTo(int x, int y) {
        this.centerX = x;
        // A press left of the allowed area scrolls the map by the overshoot and pins the box at
        // the edge, and the origin never goes below 0. Example: viewW 120 puts the limit at 59, so
        // a press at x = 20 scrolls 40 pixels and leaves the box centre at 59.
        if (this.centerX < this.viewW / 2 - 1) {
            this.originX -= (long) (this.viewW / 2 - this.centerX);
            if (this.originX < 0L) {
                this.originX = 0L;
            }
            this.centerX = this.viewW / 2 - 1;
        }
        // On the right the limit is screenWidth − viewW/2. With screenWidth 240 that is 180, so a
        // press at 230 scrolls 230 + 60 − 240 = 50 pixels.
        if (this.centerX > Screen.screenWidth - this.viewW / 2) {
            this.originX += (long) (this.centerX + this.viewW / 2 - Screen.screenWidth);
            if (this.originX > this.worldSize - MainCanvas.screenWidth) {
                this.originX = this.worldSize - MainCanvas.screenWidth;
            }
            this.centerX = Screen.screenWidth - this.viewW / 2;
        }
        this.centerY = y;
        if (this.centerY < this.viewH / 2 - 1) {
            this.originY -= (long) (this.viewH / 2 - this.centerY);
            if (this.originY < 0L) {
                this.originY = 0L;
            }
            this.centerY = this.viewH / 2 - 1;
        }
        int x1 = Screen.display.getCanvasHeight();
        if (this.centerY > x1 - this.viewH / 2) {
            this.originY += (long) (this.centerY + this.viewH / 2 - x1);
            if (this.originY > this.worldSize - MainCanvas.screenHeight) {
                this.originY = this.worldSize - MainCanvas.screenHeight;
            }
            this.centerY = x1 - this.viewH / 2;
        }
        this.refreshTiles();
    }

    public final boolean onKeyRepeated(int keyCode) {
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
        if (this.listState == MapState.STATE_DEVICE_RESULTS) {
            if (MainCanvas.isHashKey(keyCode)) {
                this.showListForm();
                this.showMap();
            } else if (keyCode == Screen.display.keyFire) {
                int i = this.deviceForm.selected;
                this.deviceForm = new ListMenu();
                this.deviceForm.setTitle("Сервисы");
                Screen.display.menu = this.deviceForm;
                this.deviceSource.connect(i);
            }
            return true;
        }
        if (this.formState == MapState.FORM_STATE_SHOW_MENU) {
            if (MainCanvas.isHashKey(keyCode)) {
                this.hideMenu();
                return true;
            }
            if (keyCode == Screen.display.keyFire) {
                int j;
                // Menu entries 1 and 2 become key codes 51 ('3', zoom in) and 49 ('1', zoom out),
                // which the map handling below then processes.
                if ((j = this.menuForm.selected) == 1) {
                    keyCode = 51;
                } else if (j == 2) {
                    keyCode = 49;
                } else {
                    if (j == 3) {
                        this.hideMenu();
                        this.showSearch();
                        return true;
                    }
                    if (j == 0) {
                        this.hideMenu();
                        this.hideJams = !this.hideJams;
                        MainCanvas.saveBoolean("general", 9, this.hideJams);
                        this.refreshTiles();
                        return true;
                    }
                    if (j == 4) {
                        this.hideMenu();
                        this.showObjectSearch();
                        return true;
                    }
                    if (j == 5) {
                        this.hideMenu();
                        this.requestObjects();
                        return true;
                    }
                    if (j == 6) {
                        this.hideMenu();
                        DtvPageState x;
                        (x = new DtvPageState(this)).setParams("1030", 0, null, null);
                        StatesManager.push(x);
                        return true;
                    }
                    if (j == 7) {
                        this.hideMenu();
                        StatesManager.push(new DeviceSearchState(this));
                        return true;
                    }
                    if (j == 8) {
                        this.hideMenu();
                        DtvPageState x;
                        (x = new DtvPageState(this)).setParams("1404", 0, null, null);
                        StatesManager.push(x);
                        return true;
                    }
                }
                this.hideMenu();
            }
            // Any other key closes the menu and is then also handled by the current state.
            this.hideMenu();
        }
        switch (this.state) {
            case STATE_VIEWING:
                // Key 49 ('1') zooms out by raising zoom. Keys 51 ('3') and keyFire zoom in by
                // lowering it.
                if (keyCode == 49) {
                    if (this.zoom < MAX_ZOOM) {
                        this.zoomTo(this.zoom + 1);
                        this.refreshTiles();
                    }
                    break;
                }
                if (keyCode != 51 && keyCode != Screen.display.keyFire) {
                    if (MainCanvas.isHashKey(keyCode)) {
                        StatesManager.push(this.parent);
                        break;
                    }
                    if (MainCanvas.isStarKey(keyCode)) {
                        this.showMenu();
                        break;
                    }
                    // Each step pans by an eighth of the screen width, e.g. 30 pixels at 240. Up
                    // and down navigation move the box horizontally and the soft keys move it
                    // vertically.
                    int i = MainCanvas.screenWidth / 8;
                    int k = this.centerX;
                    int l = this.centerY;
                    if (keyCode == Screen.display.keyLeft) {
                        k -= i;
                    } else if (keyCode == Screen.display.keyRight) {
                        k += i;
                    } else if (keyCode == Screen.display.keyUp) {
                        l -= i;
                    } else if (keyCode == Screen.display.keyDown) {
                        l += i;
                    }
                    this.panTo(k, l);
                    break;
                }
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
                        int i = 0;
                        // The first checked row among the leading ones picks the search type.
                        for (int k = 0; k < 4; k++) {
                            if (this.searchForm.isCheckboxChecked(k)) {
                                i = k;
                                break;
                            }
                        }

                        // Row 3 is the first input field after the two checkboxes and a caption,
                        // and an empty entry sends nothing. For search type 5, row 5 (the house
                        // field) is kept in searchStreet.
                        this.searchText = this.searchForm.getItemText(3);
                        if (!this.searchText.equals("")) {
                            switch (i) {
                                case 0:
                                    this.searchType = 5;
                                    this.searchStreet = this.searchForm.getItemText(5);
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
                    int j;
                    // Selecting an unchecked option row rebuilds the form with that option's
                    // fields.
                    if (keyCode == Screen.display.keyFire && (j = this.searchForm.selected) >= 0 && j < 2 && !this.searchForm.isCheckboxChecked(j)) {
                        this.buildSearchForm();
                    }
                }
                break;
            case STATE_VIEW_SEARCH_RESULTS:
                if (MainCanvas.isHashKey(keyCode)) {
                    this.showSearch();
                } else if (MainCanvas.isStarKey(keyCode)) {
                    int j;
                    if ((j = this.resultForm.selected) != -1) {
                        this.requestObject(j);
                    } else {
                        this.showMap();
                    }
                } else {
                    int j;
                    if (keyCode == Screen.display.keyFire && (j = this.resultForm.selected) != -1) {
                        this.requestObject(j);
                    }
                }
                break;
            case STATE_INPUT_OBJECT_SEARCH:
                if (MainCanvas.isHashKey(keyCode)) {
                    this.showMap();
                } else if (MainCanvas.isStarKey(keyCode)) {
                	String s;
                    if (!(s = this.infoForm.getItemText(1)).equals("")) {
                        this.requestGoogleSearch(s);
                    }
                }
                break;
        }
        return true;
    }

    public final boolean onResult(HttpLoader response) {
        int i;
        // Ids below 300 are treated as data replies and dispatched on requestType. Ids from 300 up
        // are treated as tile or marker-image replies and dispatched on tileType.
        if ((i = response.loaderId) >= 200) {
            if (i < 300) {
                if (this.requestType == 202) {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(response.data);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    try {
                        int count = datainputstream.readInt();
                        // each record takes at least a byte, an int and two empty UTF strings
                        if (count < 0 || count > bytearrayinputstream.available() / 9) {
                            throw new IOException("object count out of range");
                        }
                        this.objCount = count;
                        this.objTypes = new byte[this.objCount];
                        this.objIds = new int[this.objCount];
                        this.objLocations = new String[this.objCount];
                        this.objNames = new String[this.objCount];
                        this.objY = new long[this.objCount];
                        this.objX = new long[this.objCount];
                        for (int k = 0; k < this.objCount; k++) {
                            this.objTypes[k] = datainputstream.readByte();
                            this.objIds[k] = datainputstream.readInt();
                            this.objLocations[k] = datainputstream.readUTF();
                            this.objNames[k] = datainputstream.readUTF();
                        }

                        this.rebuildObjects();
                        if (this.objCount > 0) {
                            // rebuildObjects stores the horizontal pixel in objY and the vertical
                            // one in objX. The view centres on the first object.
                            this.originX = this.objY[0] - Screen.screenWidth / 2;
                            this.originY = this.objX[0] - Screen.display.getCanvasHeight() / 2;
                        }
                    } catch (Exception exception) {
                        // On any parse error objCount drops to 0, so nothing is drawn or
                        // reprojected from partly filled arrays.
                        this.objCount = 0;
                        DebugLog.printInfo("object coordinates are wrong");
                    } finally {
                        try {
                            datainputstream.close();
                        } catch (Exception _ex) {
                        }
                    }
                    this.showMap();
                } else if (this.requestType == 201) {
                    this.cancelRequests();
                    this.showGeoResults(response.data);
                } else if (this.requestType == 203) {
                    this.cancelRequests();
                    try {
                        String s;
                        // The reply is read as comma-separated fields: the third is the latitude
                        // and the fourth, up to the end, is the longitude. Example:
                        // "a,b,55.75,37.61" centres on 55.75, 37.61. Both values are computed
                        // before the origin changes, so a reply that throws leaves the view where
                        // it was.
                        int l = (s = new String(response.data)).indexOf(',') + 1;
                        int i1 = s.indexOf(',', l);
                        int j1 = s.indexOf(',', i1 + 1);
                        long l1 = this.latToY(s.substring(i1 + 1, j1));
                        long i2 = this.lonToX(s.substring(j1 + 1));
                        this.originY = l1 - Screen.display.getCanvasHeight() / 2;
                        this.originX = i2 - Screen.screenWidth / 2;
                        this.refreshTiles();
                    } catch (Exception exception1) {
                        DebugLog.printInfo("wrong google search data");
                    }
                    this.showMap();
                } else if (this.requestType == 204) {
                    this.cancelRequests();
                    
                    // The page reply is handed to DtvPageState, which is pushed over the map.
                    DtvPageState x;
                    (x = new DtvPageState(this)).parsePage(response.data);
                    StatesManager.push(x);
                }
            } else {
                // priority carries the slot index set in requestTileImage.
                int j = response.priority;
                if (this.tileType == 303) {
                    if (this.trafficImages[j] == null) {
                        this.trafficImages[j] = MapState.BLANK_IMAGE;
                    }
                    this.finishTiles();
                    this.refreshTiles();
                } else if (this.tileType == 302 || this.tileType == 301) {
                    // A slot left without a decoded image shows the status image instead of
                    // staying blank.
                    if (this.tileImages[j] == null) {
                        this.tileImages[j] = Screen.display.statusImage;
                    }
                    DebugLog.printInfo("Tile[" + j + "] - OK.");
                    this.finishTiles();
                    if (this.tileType == 301 && this.tileImages[j].getWidth() == 100 && this.tileImages[j].getHeight() == 100) {
                        this.tileImages[j] = MapState.BLANK_IMAGE;
                    }
                    this.refreshTiles();
                } else if (this.tileType == 304) {
                    this.finishTiles();
                    this.refreshTiles();
                }
                this.onUpdate();
            }
        }
        return true;
    }

    public final boolean onNetError(HttpLoader response, int i, String err) {
        int i1;
        if ((i1 = response.loaderId) >= 200) {
            if (i1 < 300) {
                this.cancelRequests();
            } else {
                int j = response.priority;
                if (this.tileType == 302) {
                    // A failed 302 tile is retried once as 301 for the same slot, using the tile
                    // indexes saved by requestTileImage.
                    this.requestTileImage(301, j, this.tileZIndex, this.tileXIndex, this.tileYIndex);
                } else if (this.tileType == 301) {
                    // A failed 301 tile gets the blank image. The slot keeps its coordinates, so
                    // the tile is not requested again.
                    this.tileImages[j] = MapState.BLANK_IMAGE;
                    this.finishTiles();
                    this.refreshTiles();
                } else if (this.tileType == 303) {
                    this.trafficImages[j] = MapState.BLANK_IMAGE;
                    this.finishTiles();
                    this.refreshTiles();
                } else if (this.tileType == 304) {
                    // A marker image that failed to load loses its name. loadMarkerImages then
                    // skips it, and it is drawn as a dot from then on.
                    this.imageNames.setElementAt((String) null, this.imageIndex);
                    this.finishTiles();
                    this.refreshTiles();
                }
                this.onUpdate();
            }
        }
        this.showError(i, err);
        return true;
    }

    public final boolean onServerError(HttpLoader response, int error, String err) {
        boolean flag = false;

        int i;
        if ((i = response.loaderId) >= 200) {
            if (i < 300) {
                this.cancelRequests();
            } else {
                int j = response.priority;
                if (this.tileType == 302) {
                    this.requestTileImage(301, j, this.tileZIndex, this.tileXIndex, this.tileYIndex);
                    // Code 400 on a 302 tile is not shown, because the 301 retry has already
                    // started. Any other code is shown.
                    if (error == 400) {
                        flag = true;
                    }
                } else if (this.tileType == 301) {
                    this.tileImages[j] = MapState.BLANK_IMAGE;
                    this.finishTiles();
                    this.refreshTiles();
                } else if (this.tileType == 303) {
                    this.trafficImages[j] = MapState.BLANK_IMAGE;
                    this.finishTiles();
                    this.refreshTiles();
                } else if (this.tileType == 304) {
                    this.imageNames.setElementAt((String) null, this.imageIndex);
                    this.finishTiles();
                    this.refreshTiles();
                }
                this.onUpdate();
            }
        }
        if (!flag) {
            this.showError(error, err);
        }
        return true;
    }

    public final boolean onTimer(int i) {
        // A tile type other than 300 means a tile request is running, and its progress is shown in
        // the status line.
        if (this.tileType != MapState.TYPE_TILES) {
            DebugLog.checkOrExit(this.tileRequest != null, "MapState: onTimerEvent: loader3 != null");
            Screen.display.setStatusText(this.tileRequest.getProgressText());
        }
        if (this.pointerHeld) {
            // While the pointer stays down, every second tick repeats the last press, so holding
            // outside the view box keeps panning. Ticks 1, 3, 5 and so on repeat it, while tick 0
            // does not.
            if (this.holdTicks % 2 == 1) {
                this.onPointerPressed(this.pointerX, this.pointerY);
            }
            this.holdTicks++;
        }
        return true;
    }

    public final void onLocation(String s, String s1) {
        // The point is kept as strings so zoomTo can project the highlight again at the new world
        // size.
        lastLat = s;
        lastLon = s1;
        highlightY = latToY(s);
        highlightX = lonToX(s1);
        setPosition(this.zoom, s, s1);
        this.refreshTiles();
    }

    /**
     * This draws straight onto the canvas and flushes at once, and the next onUpdate paints over
     * it. The font is system face, bold, large, and anchor 20 is TOP|LEFT.
     */
    private static void showError(int i, String err) {
        GameView gameview = MainCanvas.canvas;
        Graphics graphics = gameview.graphics;
        graphics.setColor(0xff0000);
        gameview.resetClip();
        graphics.setFont(Font.getFont(0, 1, 16));
        graphics.drawString("Код: " + i, 0, 5, 20);
        graphics.drawString(err, 0, 40, 20);
        gameview.flushGraphics();
    }

    public final void onRequestComplete(HttpLoader response) {
        int i = response.loaderId;
        byte[] abyte0 = response.data;
        if (i >= 200) {
            if (i < 300) {
                if (this.requestType == 202) {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(response.data);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    try {
                        int k;
                        // At most 100 places are read.
                        if ((k = datainputstream.readInt()) > 100) {
                            k = 100;
                        }
                        this.placeNames = new String[k];
                        this.placeDescs = new String[k];
                        this.objY = new long[k];
                        this.objX = new long[k];
                        for (int l = 0; l < k; l++) {
                            // The type byte and id of each record are skipped.
                            datainputstream.read();
                            datainputstream.readInt();
                            this.placeNames[l] = datainputstream.readUTF();
                            this.placeDescs[l] = datainputstream.readUTF();
                        }

                        this.rebuildObjects();
                    } catch (Exception exception) {
                    } finally {
                        try {
                            datainputstream.close();
                        } catch (Exception _ex) {
                        }
                    }
                }
            } else {
                if (this.tileType == 301 || this.tileType == 302) {
                    try {
                        int j = response.priority;
                        Image image = Image.createImage(abyte0, 0, abyte0.length);
                        this.tileImages[j] = image;
                    } catch (Exception exception1) {
                        DebugLog.warn("cann't create google tile " + exception1.toString());
                    }
                } else if (this.tileType == 303) {
                    try {
                        int j = response.priority;
                        Image image1 = Image.createImage(abyte0, 0, abyte0.length);
                        this.trafficImages[j] = image1;
                    } catch (Exception exception2) {
                        DebugLog.warn("cann't create traffic tile " + exception2.toString());
                    }
                } else if (this.tileType == 304) {
                    // A reply that cannot be decoded stores the status image, so the marker is not
                    // requested again and is drawn as a dot.
                    Image image2;
                    try {
                        image2 = Image.createImage(abyte0, 0, abyte0.length);
                    } catch (Exception exception3) {
                        image2 = Screen.display.statusImage;
                    }
                    int l = this.imageNames.size();
                    String s = (String) this.imageNames.elementAt(this.imageIndex);
                    // Every marker with the same name receives the decoded image.
                    for (int i1 = 0; i1 < l; i1++) {
                        String s1;
                        if ((s1 = (String) this.imageNames.elementAt(i1)) != null && s.equals(s1)) {
                            this.imageList.setElementAt(image2, i1);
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
            int startTileX = (int) (this.originX / 256L);
            int startTileY = (int) (this.originY / 256L);
            int i2 = 0;

            for (long l = startTileX * 256; l <= this.originX + MainCanvas.screenWidth; i2++) {
                int j2 = 0;
                long l1 = startTileY * 256;
                while (l1 <= this.originY + Screen.display.getCanvasHeight()) {
                    int tileSlot;
                    if ((tileSlot = this.findTile(startTileX + i2, startTileY + j2, this.zoom)) != -1 && this.tileImages[tileSlot] != null) {
                        // Anchor 20 is TOP|LEFT, so the tile corner sits at its world pixel minus
                        // the origin. Tiles without a slot or an image leave the cleared
                        // background.
                        g.drawImage(this.tileImages[tileSlot], (int) (l - this.originX), (int) (l1 - this.originY), 20);
                    }
                    l1 += 256;
                    j2++;
                }
                l += 256;
            }

            int k2 = 0;

            g.setColor(0xff);
            g.drawRect(this.centerX - this.viewW / 2, this.centerY - this.viewH / 2, this.viewW - 1, this.viewH - 1);
            g.setColor(0xff);

            // Each object is drawn as a cross 10 pixels wide at its projected point.
            for (int k1 = 0; k1 < this.objCount; k1++) {
                int i3 = (int) (this.objY[k1] - this.originX);
                int i1;
                int j = (i1 = (int) (this.objX[k1] - this.originY)) - 5;
                int k = i1 + 5;
                int l = i3 - 5;
                int i4 = i3 + 5;
                g.drawLine(l, i1, i4, i1);
                g.drawLine(i3, j, i3, k);
            }

            // Only places projected by the last rebuildMarkers are drawn. A place added with
            // addPlace appears only after onShow or a zoom change rebuilds the markers.
            int k2a = this.markerX.length;
            for (int j1 = 0; j1 < k2a; j1++) {
            	Image image;
                // The status image stands for an image that failed to decode. Such markers, and
                // those still loading, are drawn as red dots of radius screenWidth / 30, which is 8
                // pixels at 240. Anchor 3 centres a loaded image on its point.
                if ((image = (Image)this.imageList.elementAt(j1)) != null && image != Screen.display.statusImage) {
                    g.drawImage(image, (int)(this.markerX[j1] - this.originX), (int)(this.markerY[j1] - this.originY), 3);
                } else {
                    int l2 = Screen.screenWidth / 30;
                    g.setColor(0xff0000);
                    g.fillArc((int)(this.markerX[j1] - this.originX) - l2, (int)(this.markerY[j1] - this.originY) - l2, l2 * 2, l2 * 2, 0, 360);
                }
            }

            // -1 means onLocation has not set a highlight yet. Its dot radius is screenWidth / 40,
            // which is 6 pixels at 240.
            if (this.highlightX != -1L) {
                int l2 = Screen.screenWidth / 40;
                g.setColor(255);
                g.fillArc((int) (this.highlightX - this.originX) - l2, (int) (this.highlightY - this.originY) - l2, l2 * 2, l2 * 2, 0, 360);
            }
        } else {
        	ListMenu menu;
            if (this.state == MapState.STATE_INPUT_SEARCHING_PARAMETERS) {
                menu = this.searchForm;
                menu.paint(g);
            } else if (this.state == MapState.STATE_VIEW_SEARCH_RESULTS) {
                menu = this.resultForm;
                menu.paint(g);
            } else if (this.state == MapState.STATE_INPUT_OBJECT_SEARCH) {
                menu = this.infoForm;
                menu.paint(g);
            }
        }
        if (this.formState == MapState.FORM_STATE_SHOW_MENU) {
        	ListMenu menu1;
            menu1 = this.menuForm;
            menu1.paint(g);
        }
        gameview.flushGraphics();
    }

    private void zoomTo(int newZoom) {
        this.originX += (long) this.centerX;
        long x1 = this.originX;
        long x2 = this.worldSize;
        this.originY += (long) this.centerY;
        long k = this.originY;
        this.zoom = newZoom;
        this.scale = 1 << MAX_ZOOM - newZoom;
        this.worldSize = 256 * this.scale;
        // This maps the point under the view box centre to the new world size. It multiplies
        // before dividing so no precision is lost, and the long product stays below 2^54 even at
        // zoom 0. Example: point 300 at worldSize 512 becomes 600 at worldSize 1024. Half the
        // screen is then subtracted so that point becomes the screen centre.
        this.originX = x1 * (long) this.worldSize / (long) x2;
        this.originY = k * (long) this.worldSize / (long) x2;
        this.originX -= (long) (MainCanvas.screenWidth >> 1);
        this.originY -= (long) (Screen.display.getCanvasHeight() >> 1);
        // Object, marker and highlight pixels depend on worldSize, so they are projected again
        // after every zoom change.
        this.rebuildObjects();
        this.centerX = (Screen.screenWidth >> 1) - 1;
        this.centerY = (Screen.display.getCanvasHeight() >> 1) - 1;
        this.rebuildMarkers();
        if (this.lastLat != null) {
            this.highlightX = this.lonToX(this.lastLon);
            this.highlightY = this.latToY(this.lastLat);
        }
    }

    /**
     * Marker pixels depend on worldSize, so they are rebuilt on show and after each zoom.
     */
    private void rebuildMarkers() {
        int i = this.latStrings.size();
        this.markerX = new long[i];
        this.markerY = new long[i];
        for (int j = 0; j < i; j++) {
            this.markerX[j] = this.lonToX((String) this.lonStrings.elementAt(j));
            this.markerY[j] = this.latToY((String) this.latStrings.elementAt(j));
        }
    }

    /**
     * Each object is projected with the same formulas as lonToX and latToY: objNames is read as
     * the longitude into objY and objLocations as the latitude into objX.
     */
    private void rebuildObjects() {
        for (int i = 0; i < this.objCount; i++) {
            GeoCoord geocoord = new GeoCoord(this.objLocations[i]);
            GeoCoord geocoord1 = new GeoCoord(this.objNames[i]);
            geocoord1.add(180);
            geocoord1.multiply(this.worldSize);
            geocoord1.divide(360);
            this.objY[i] = geocoord1.toLong();
            geocoord.multiplyBy(GeoCoord.PI);
            geocoord.divide(180);
            GeoCoord geocoord2;
            (geocoord2 = new GeoCoord(geocoord)).sin();
            GeoCoord geocoord3;
            (geocoord3 = new GeoCoord(1)).subtract(geocoord2);
            geocoord2.add(1);
            geocoord2.divideBy(geocoord3);
            geocoord2.log();
            geocoord2.multiply(this.worldSize);
            geocoord2.divideBy(GeoCoord.PI);
            geocoord2.divide(-4);
            geocoord2.add(this.worldSize / 2);
            this.objX[i] = geocoord2.toLong();
        }
    }

    private void refreshTiles() {
        // Any tile type other than 300 means a tile or marker request is still running. This call
        // only repaints, and that request's completion resumes the refresh.
        if (this.tileType != MapState.TYPE_TILES) {
            this.onUpdate();
            return;
        }
        int k1 = (int) (this.originX / 256L);
        int l1 = (int) (this.originY / 256L);
        int i2 = 0;
        for (int j = k1 * 256; j <= this.originX + MainCanvas.screenWidth; i2++) {
            int j2 = 0;
            for (int k2 = l1 * 256; k2 <= this.originY + MainCanvas.screenHeight - MainCanvas.fontHeight; j2++) {
                int l2 = k1 + i2;
                int i3 = l1 + j2;
                int k;

                // Only one missing tile is fetched per call. Its completion calls refreshTiles
                // again to find the next one, so tiles arrive one after another.
                if ((k = this.findTile(l2, i3, this.zoom)) == -1) {
                    // first slot not holding a tile of the visible area
                    int i;
                    for (i = 0; i < this.tileCount && this.tileZoomCache[i] == this.zoom && this.tileXCache[i] >= k1 && this.tileXCache[i] <= (k1 + this.tileCols) - 1 && this.tileYCache[i] >= l1 && this.tileYCache[i] <= (l1 + this.tileRows) - 1; i++) {
                    }
                    // The window is tileCols × tileRows tiles counted from the top-left visible
                    // tile. Slots at another zoom or outside that window get reused. This check
                    // fails only when every slot still holds a window tile.
                    DebugLog.checkOrExit(i < this.tileCount, "MapState.refresh(): free < MEM_CACHE_TILE_NUBER");
                    this.tileXCache[i] = l2;
                    this.tileYCache[i] = i3;
                    this.tileZoomCache[i] = this.zoom;
                    this.trafficImages[i] = null;
                    this.tileImages[i] = null;
                    // The slot index travels as the request priority so the reply lands in this
                    // slot. Coordinates are written first, so findTile treats the tile as taken
                    // while its image is still null and it is not requested twice.
                    this.requestTileImage(MapState.TYPE_GOOGLE_MOBILE_TILES, i, this.zoom, l2, i3);
                    this.onUpdate();
                    return;
                }
                k2 += 256;
            }
            j += 256;
        }
        // Marker images are fetched only once every visible tile has a slot.
        this.loadMarkerImages();
        this.onUpdate();
    }

    private void buildSearchForm() {
        DebugLog.checkOrExit(this.state == STATE_INPUT_SEARCHING_PARAMETERS, "MapState.refreshSearchingParametersForm(): state2 == STATE_INPUT_SEARCHING_PARAMETERS");
        String[] options = {"адрес", "автобус"};
        int j = 0;
        if (this.searchForm != null) {
            j = this.searchForm.selected;
        }
        this.searchForm = new ListMenu();
        this.searchForm.setWidth(MainCanvas.screenWidth);
        this.searchForm.height = MainCanvas.screenHeight - MainCanvas.fontHeight;
        this.searchForm.setTitle("Поиск");
        for (int option = 0; option < options.length; option++) {
            int j2 = this.searchForm.addCheckbox(options[option]);
            this.searchForm.setItemSelectable(j2, true);
        }

        int k2;
        switch (j) {
            case 0:
                k2 = this.searchForm.addTextBlock();
                this.searchForm.setItemText(k2, "Улица");
                int l2 = this.searchForm.addButton();
                this.searchForm.setItemSelectable(l2, true);
                k2 = this.searchForm.addTextBlock();
                this.searchForm.setItemText(k2, "Дом");
                int i3;
                i3 = this.searchForm.addButton();
                this.searchForm.setItemSelectable(i3, true);
                break;
            case 1:
                k2 = this.searchForm.addTextBlock();
                this.searchForm.setItemText(k2, "Маршрут");
                int j3;
                j3 = this.searchForm.addButton();
                this.searchForm.setItemSelectable(j3, true);
                break;
            case 2:
                k2 = this.searchForm.addTextBlock();
                this.searchForm.setItemText(k2, "Объект");
                int k3;
                k3 = this.searchForm.addButton();
                this.searchForm.setItemSelectable(k3, true);
                break;
            case 3:
                k2 = this.searchForm.addTextBlock();
                this.searchForm.setItemText(k2, "Фамилия");
                int l3 = this.searchForm.addButton();
                this.searchForm.setItemSelectable(l3, true);
                k2 = this.searchForm.addTextBlock();
                this.searchForm.setItemText(k2, "Имя");
                int i4;
                i4 = this.searchForm.addButton();
                this.searchForm.setItemSelectable(i4, true);
                break;
            default:
                break;
        }
        this.searchForm.layout();
        this.searchForm.selectItem(j);
        this.searchForm.setCheckboxChecked(j, true);
        Screen.display.menu = this.searchForm;
        this.onUpdate();
    }

    private void showMap() {
        this.clearForms();
        this.state = STATE_VIEWING;
        Screen.display.showScreen(MainCanvas.canvas);
        Screen.display.showStatus("меню", "назад");
        Screen.display.menu = null;
        // Showing the map restarts tile loading for the current view.
        this.refreshTiles();
    }

    private void showSearch() {
        this.clearForms();
        this.state = STATE_INPUT_SEARCHING_PARAMETERS;
        Screen.display.showStatus("далее", "назад");
        // A dropped form is rebuilt, and an existing one is only repainted.
        if (this.searchForm == null) {
            this.buildSearchForm();
        } else {
            this.onUpdate();
        }
        
        Screen.display.menu = this.searchForm;
    }

    private void showObjectSearch() {
        this.state = STATE_INPUT_OBJECT_SEARCH;
        this.infoForm = new ListMenu();
        this.infoForm.setWidth(Screen.screenWidth);
        this.infoForm.height = Screen.display.getCanvasHeight();

        int i2 = this.infoForm.addTextBlock();
        this.infoForm.setItemFont(i2, Font.getFont(0, 1, 0));
        this.infoForm.setItemText(i2, "Объект для поиска");

        int j2 = this.infoForm.addButton();
        this.infoForm.setItemFont(j2, Font.getFont(0, 0, 0));
        this.infoForm.setItemSelectable(j2, true);

        Screen.display.menu = this.infoForm;
        Screen.display.showStatus("далее", "назад");
        this.onUpdate();
    }

    private void clearForms() {
        // Only the form of the state being left is dropped. The results state leaves searchForm in
        // place, so going back from results shows the earlier input.
        switch (this.state) {
            case STATE_INPUT_SEARCHING_PARAMETERS:
                this.searchForm = null;
                break;
            case STATE_INPUT_OBJECT_SEARCH:
                this.infoForm = null;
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
        // Each data request replaces the running one, since they share currentRequest and
        // requestType.
        this.cancelLoader();
        this.requestType = 201;
        String s = Screen.display.serverUrl;
        s = s + "GetGPSObjects.php" + "";
        this.currentRequest = Screen.display.createRequest(this.requestType, s);
        this.currentRequest.setParam("type", this.searchType);
        this.currentRequest.setParam("key", this.searchText);
        this.currentRequest.setParam("pin", Screen.display.pin);
        
        this.currentRequest.start();
    }

    private void requestObject(int i) {
        this.cancelLoader();
        this.requestType = TYPE_OBJECTS;
        String s = Screen.display.serverUrl;
        s = s + "GetGPSObjects.php" + "";

        this.currentRequest = Screen.display.createRequest(this.requestType, s);
        this.currentRequest.setParam("type", this.resultTypes[i]);
        this.currentRequest.setParam("id", this.resultIds[i]);
        // Result type 5 matches search type 5, and the house field's text goes with it.
        if (this.resultTypes[i] == 5) {
            this.currentRequest.setParam("house", this.searchStreet);
        }
        this.currentRequest.setParam("pin", Screen.display.pin);
        this.currentRequest.start();
    }

    private void requestGoogleSearch(String s) {
        this.cancelLoader();
        this.requestType = TYPE_GOOGLE_SEARCH;
        // The query is hex-escaped before it goes into the URL.
        s = MainCanvas.toHexEscaped(s);
        String s2 = "http://maps.google.com/maps/geo?output=csv&key=YOUR_GOOGLE_MAPS_API_KEY&q=" + s;
        this.currentRequest = new HttpLoader(this.requestType, s2);

        this.currentRequest.setParam("pin", Screen.display.pin);
        this.currentRequest.start();
    }

    private void requestObjects() {
        this.cancelLoader();
        this.requestType = TYPE_DEVICE_SEARCH;
        String s = Screen.display.serverUrl;
        s = s + "DTVPage.php" + "";
        this.currentRequest = Screen.display.createRequest(this.requestType, s);
        this.currentRequest.setParam("obj", "1110");
        this.currentRequest.setParam("pin", Screen.display.pin);
        this.currentRequest.setParam("param", 14948);
        
        // The same screen bound is sent and also kept in DtvPageState.DEFAULT_BOUND.
        DtvPageState.DEFAULT_BOUND = this.yToString(this.originY) + ',' + this.xToString(this.originX) + ':' + this.yToString(this.originY + Screen.display.getCanvasHeight() - 1L) + ',' + this.xToString(this.originX + Screen.screenWidth - 1L);
        this.currentRequest.setParam("bound", DtvPageState.DEFAULT_BOUND);
        this.currentRequest.start();
    }

    private void cancelLoader() {
        // requestType 200 means no data request is running and currentRequest may be null. Only
        // the active types are stopped.
        switch (this.requestType) {
            case 201:
            case TYPE_OBJECTS:
            case TYPE_GOOGLE_SEARCH:
            case TYPE_DEVICE_SEARCH:
                this.currentRequest.restart();
                this.currentRequest = null;
                Screen.display.setStatusText(null);
                break;
        }
    }

    private void finishTiles() {
        this.cancelTileLoader();
        Screen.display.setStatusText(null);
        this.tileType = MapState.TYPE_TILES;
    }

    private void requestTileImage(int type, int priority, int tileZ, int tileX, int tileY) {
        // Only one tile request runs at a time. The tile indexes are kept so a failed 302 can be
        // retried as 301.
        this.cancelTileLoader();
        this.tileType = type;
        this.tileXIndex = tileX;
        this.tileYIndex = tileY;
        this.tileZIndex = tileZ;
        // The tile centre, 128 pixels into the tile, is converted to latitude and longitude with
        // the same formulas as xToString and yToString. Only the 301 request uses these values.
        long pixelX = tileX * TILE_SIZE + 128;
        long pixelY = tileY * TILE_SIZE + 128;
        long dx;
        long scaledX = (dx = pixelX - (this.worldSize >> 1)) * 360L;
        GeoCoord feederCoord;
        (feederCoord = new GeoCoord(scaledX)).divide(this.worldSize);
        String feeder = feederCoord.toString();
        long dy;
        long negY = -(dy = pixelY - (this.worldSize >> 1));
        GeoCoord proposer;
        (proposer = new GeoCoord(negY)).multiplyBy(GeoCoord.TWO_PI);
        proposer.divide(this.worldSize);
        proposer.exp();
        proposer.atan();
        proposer.multiply(2);
        proposer.subtract(GeoCoord.HALF_PI);
        proposer.multiply(180);
        proposer.divideBy(GeoCoord.PI);
        String proposal = proposer.toString();

        String s2 = "gif";
        if (type == TYPE_GOOGLE_TILES) {
            String s3 = "http://maps.google.com/staticmap";
            s3 = s3 + "?size=" + 256 + 'x' + 256 + "&maptype=mobile&key=YOUR_GOOGLE_MAPS_API_KEY&format=" + s2 + '&' + "center=" + proposal + ',' + feeder + '&' + "zoom=" + (19 - tileZ) + "";
            this.tileRequest = new HttpLoader(this.tileType, s3);

        } else {
            String s4 = Screen.display.serverUrl;
            s4 = s4 + "GetMapTile2.php";
            // The level is 19 − zoom, counted with 0 as the whole world. Example: zoom 2 is sent
            // as level 17.
            s4 = s4 + "?x=" + tileX + "&y=" + tileY + "&Level=" + (19 - tileZ + 0) + "&size=" + TILE_SIZE + "&png=1" + "";
            this.tileRequest = Screen.display.createRequest(this.tileType, s4);
            this.tileRequest.setParam("pin", Screen.display.pin);
        }
        this.tileRequest.priority = priority;
        this.tileRequest.listener = this;
        this.tileRequest.start();
    }

    /**
     * This fills imageList in order. A marker first takes the image of an earlier marker with the
     * same name, then tries a locally stored image. Only if both fail does it request one image
     * from the server and return. That reply's handlers call refreshTiles, which returns here for
     * the next marker.
     */
    private void loadMarkerImages() {
        this.cancelTileLoader();
        int size = this.imageNames.size();
        this.imageNames.elements();
        for (int i = 0; i < size; i++) {
            String name;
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
                        this.tileRequest = Screen.display.createRequest(this.tileType, Screen.display.serverUrl + "GetInterfaceImage.php" + "");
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
        // Reached only when no marker needs a request, and it marks the tile loader idle.
        this.finishTiles();
    }

    private void showGeoResults(byte[] bytes) {
        this.state = STATE_VIEW_SEARCH_RESULTS;
        Screen.display.showStatus("далее", "назад");
        this.resultForm = new ListMenu();
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        this.resultForm = new ListMenu();
        this.resultForm.setTitle("Результаты поиска");
        this.resultForm.setWidth(MainCanvas.screenWidth);
        this.resultForm.height = MainCanvas.screenHeight - MainCanvas.fontHeight;
        try {
            int l = datainputstream.readInt();
            // each record takes at least a byte, an int and an empty UTF string
            if (l < 0 || l > bytearrayinputstream.available() / 7) {
                throw new IOException("result count out of range");
            }
            this.resultTypes = new byte[l];
            this.resultIds = new int[l];
            for (int i1 = 0; i1 < l; i1++) {
                this.resultTypes[i1] = datainputstream.readByte();
                this.resultIds[i1] = datainputstream.readInt();
                String s = datainputstream.readUTF();
                // Rows are only text blocks added in reply order, so a selected row index is also
                // the index into resultTypes and resultIds.
                int j = this.resultForm.addTextBlock();
                this.resultForm.setItemText(j, s);
                this.resultForm.setItemSelectable(j, true);
            }
        } catch (Exception exception) {
            DebugLog.printInfo("wrong geoobject searching result");
        } finally {
            try {
                datainputstream.close();
            } catch (Exception _ex) {
            }
        }
        Screen.display.menu = this.resultForm;
        this.onUpdate();
    }

    private void cancelTileLoader() {
        // tileType 300 means the tile loader is idle and tileRequest may be null.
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
        // 400 is the menu-hidden state.
        this.formState = 400;
        Screen.display.showStatus("меню", "назад");
        this.onUpdate();
    }

    private void showMenu() {
        this.clearMenu();
        this.formState = MapState.FORM_STATE_SHOW_MENU;
        // Entry order is the index handleKey acts on: 0 traffic, 1 zoom in, 2 zoom out, 3 search,
        // 4 object search, 5 objects on map, 6 city, 7 find me, 8 help.
        String as[] = {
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
        // Entry 0 offers to hide or to show depending on hideJams.
        if (this.hideJams) {
            as[0] = "скрыть пробки";
        }
        this.menuForm = Screen.buildMenu(as);
        Screen.display.showStatus(null, "скрыть");
        Screen.display.menu = this.menuForm;
        this.onUpdate();
    }

    private void clearMenu() {
        switch (this.formState) {
            case FORM_STATE_SHOW_MENU:
                this.menuForm = null;
                Screen.display.menu = null;
            default:
                break;
        }
        return;
    }

    private void showListForm() {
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
        for (int i = 0; i < tileCount; i++)
            if (this.tileXCache[i] == tileX && this.tileYCache[i] == tileY && this.tileZoomCache[i] == tileZoom) {
                return i;
            }

        return -1;
    }

    // Mercator projection of a latitude onto the world pixel row
    private long latToY(String s) {
        // y = W/2 − W/(4π) · ln((1 + sin φ)/(1 − sin φ)). Example with W 256: latitude 0 gives
        // 128, and northern latitudes give smaller y. At ±90 degrees the ratio has no finite
        // logarithm.
        GeoCoord geocoord;
        (geocoord = new GeoCoord(s)).multiplyBy(GeoCoord.PI);
        geocoord.divide(180);
        GeoCoord geocoord1;
        (geocoord1 = new GeoCoord(geocoord)).sin();
        GeoCoord geocoord2;
        (geocoord2 = new GeoCoord(1)).subtract(geocoord1);
        geocoord1.add(1);
        geocoord1.divideBy(geocoord2);
        geocoord1.log();
        geocoord1.multiply(this.worldSize);
        geocoord1.divideBy(GeoCoord.PI);
        geocoord1.divide(-4);
        geocoord1.add(this.worldSize / 2);
        return geocoord1.toLong();
    }

    /**
     * x = (lon + 180) · W / 360. Example with W 256: longitude 0 gives 128 and longitude 90 gives
     * 192.
     */
    private long lonToX(String s) {
        GeoCoord geocoord;
        (geocoord = new GeoCoord(s)).add(180);
        geocoord.multiply(this.worldSize);
        geocoord.divide(360);
        return geocoord.toLong();
    }

    /**
     * This is the inverse of lonToX: lon = (x − W/2) · 360 / W. It is done in long because at zoom
     * 0 the product reaches about 2^26 · 360, beyond int range. Example with W 256: x 192 gives
     * 90.
     */
    private String xToString(long x) {
        long dx;
        long scaled = (dx = x - (this.worldSize >> 1)) * 360L;
        GeoCoord feeder;
        (feeder = new GeoCoord(scaled)).divide(this.worldSize);
        return feeder.toString();
    }

    // inverse Mercator: world pixel row back to a latitude
    private String yToString(long y) {
        // lat = (2 · atan(exp(2π(W/2 − y)/W)) − π/2) · 180/π. Example: y = W/2 gives exp(0) = 1
        // and atan = π/4, so the latitude is 0.
        long dy;
        long negY = -(dy = y - (this.worldSize >> 1));
        GeoCoord proposer;
        (proposer = new GeoCoord(negY)).multiplyBy(GeoCoord.TWO_PI);
        proposer.divide(this.worldSize);
        proposer.exp();
        proposer.atan();
        proposer.multiply(2);
        proposer.subtract(GeoCoord.HALF_PI);
        proposer.multiply(180);
        proposer.divideBy(GeoCoord.PI);
        return proposer.toString();
    }
}
