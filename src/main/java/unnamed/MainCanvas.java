package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import tv.sylatro.DtvMIDlet;

public final class MainCanvas
implements Runnable, CommandListener {
    /**
     * Face 0, style 1 and size 8 are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL. The bold font's
     * height also sets the height of the status strip.
     */
    public static final Font boldFont = Font.getFont(0, 1, 8);
    public static final Font plainFont = Font.getFont(0, 0, 8);
    public static final int fontHeight = MainCanvas.boldFont.getHeight();
    private static ImageCache dtvImages;
    private static ImageCache interfaceImages;
    public StatesManager screenManager;
    public static int screenWidth;
    public static int screenHeight;
    public static GameView canvas;
    public DtvMIDlet midlet;
    public Image statusImage;
    public String version;
    public String platform;
    public String language;
    public int keyFire;
    public int keyLeft;
    public int keyRight;
    public int keyUp;
    public int keyDown;
    public boolean paymentPending;
    private boolean onCanvas;
    private boolean running;
    /** The event thread; it clears this itself, under this lock, when it ends. */
    private Thread eventThread;
    public ListMenu menu;
    public String pin;
    public String serverUrl;
    private String oldPin;
    private boolean showingStatus;
    private String leftLabel;
    private String rightLabel;
    private String statusText;
    private int tickCount;
    private boolean started;
    private static MainCanvas instance;
    /**
     * This is a ring buffer of 32 slots. It is empty when queueHead == queueTail, so one slot
     * always stays unused and at most 31 events can wait. Both indices are masked with & 31 after
     * each step.
     */
    private static final TaskCommand[] eventQueue = new TaskCommand[32];
    /** How long the event loop waits for an event; the idle command carries it as the time that passed. */
    public static final int idleTickMs = 500;
    private static int queueHead;
    private static int queueTail;
    private int lastDragY;

    public static int softKeyAt(int n, int n2) {
        // The left third of the bottom strip, which is one fontHeight tall, returns 1, and the
        // right third returns 0. With a width of 240, these are x 0..79 and x 160..239. Anything
        // else returns -1.
        if (n >= 0 && n <= screenWidth / 3 - 1 && n2 >= screenHeight - fontHeight && n2 <= screenHeight - 1) {
            return 1;
        }
        if (n >= screenWidth - screenWidth / 3 && n <= screenWidth - 1 && n2 >= screenHeight - fontHeight && n2 <= screenHeight - 1) {
            return 0;
        }
        return -1;
    }

    /**
     * Hit-tests a vertical scroll bar. (n, n2) is the point and (n3, n4, n5, n6) is the bar
     * rectangle. n7/n8 places the thumb and n9 is the thumb length. It returns -1 outside the
     * rectangle, 2 above the thumb, 3 on it and 4 below it. For example, n4=20, n6=100, n7=30 and
     * n8=150 put the thumb top at 20 + 100*30/150 + 1 = 41. An n8 of 0 throws for any point inside
     * the rectangle.
     */
    public static int scrollBarZoneAt(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9) {
        if (n < n3 || n >= n3 + n5 || n2 < n4 || n2 >= n4 + n6) {
            return -1;
        }
        int n10 = n4 + n6 * n7 / n8 + 1;
        if (n2 < n10) {
            return 2;
        }
        if (n2 >= n10 + n9) {
            return 4;
        }
        return 3;
    }

    /**
     * Draws only when n2 < n3. The track is n2 - n6 - 2 long, at the right edge of the n4..n4+n
     * area. For example, n2=100 and n6=4 give a track of 94. Then n3=200 and n8=50 put the thumb
     * at 94*50/200 + 1 = 24. A requested thumb length n7 of 80 is cut to 94 - 24 = 70, so the
     * thumb never runs past the track.
     */
    public static void drawScrollBar(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        int n9;
        int n10;
        if (n2 < n3) {
            int n11 = n2 - n6 - 2;
            int n12 = n4 + n - n6 - 2;
            graphics.setColor(0);
            graphics.drawRect(n12, n5, n6 + 1, n11);
            n10 = n11 * n8 / n3 + 1;
            n9 = n7 < n11 - n10 ? n7 : n11 - n10;
            graphics.setColor(9218482);
            graphics.fillRect(n12 + 1, n5 + n10, n6, n9);
        }
    }

    public static ImageCache getDtvImages() {
        if (dtvImages == null) {
            dtvImages = new ImageCache("dtvimage");
            dtvImages.open();
        }
        return dtvImages;
    }

    public static ImageCache getInterfaceImages() {
        if (interfaceImages == null) {
            interfaceImages = new ImageCache("interfaceimage");
            interfaceImages.open();
        }
        return interfaceImages;
    }

    public static Image loadInterfaceImage(String string) {
        ImageCache imageCache = MainCanvas.getInterfaceImages();
        int n = imageCache.indexOf(string);
        if (n == -1) {
            return null;
        }
        try {
            byte[] byArray = imageCache.getEntry(n);
            return Image.createImage(byArray, 0, byArray.length);
        }
        catch (Exception exception) {
            // The unreadable entry is removed from the cache, and the caller gets null just as for
            // a missing name.
            DebugLog.warn("wrong image data in interface image cache");
            imageCache.remove(n);
            return null;
        }
    }

    public static void initImageCaches() {
        // Any cached DTV images are discarded, and the store is recreated empty on every call.
        ImageCache.deleteCache("dtvimage");
        ImageCache.create("dtvimage", 2, 50, 500000);
        dtvImages = null;
    }

    /**
     * The fields are nulled so that the next getDtvImages or getInterfaceImages call opens the
     * stores again.
     */
    private static void releaseImageCaches() {
        MenuManager.clear();
        if (dtvImages != null) {
            dtvImages.store();
            dtvImages = null;
        }
        if (interfaceImages != null) {
            interfaceImages.store();
            interfaceImages = null;
        }
    }

    public static String[] growStringArray(String[] stringArray, int n) {
        // The array doubles only when it is exactly full (n == length); otherwise it is returned
        // unchanged. A zero-length array stays zero-length, because 2*0 = 0. Callers must keep the
        // returned reference.
        if (stringArray.length == n) {
            String[] stringArray2 = new String[2 * stringArray.length];
            System.arraycopy(stringArray, 0, stringArray2, 0, stringArray.length);
            stringArray = stringArray2;
        }
        return stringArray;
    }

    public static int[] growIntArray(int[] nArray, int n) {
        if (nArray.length == n) {
            int[] nArray2 = new int[2 * nArray.length];
            System.arraycopy(nArray, 0, nArray2, 0, nArray.length);
            nArray = nArray2;
        }
        return nArray;
    }

    public static byte[] growByteArray(byte[] byArray, int n) {
        if (byArray.length == n) {
            byte[] byArray2 = new byte[2 * byArray.length];
            System.arraycopy(byArray, 0, byArray2, 0, byArray.length);
            byArray = byArray2;
        }
        return byArray;
    }

    public static Image[] growImageArray(Image[] imageArray, int n) {
        if (imageArray.length == n) {
            Image[] imageArray2 = new Image[2 * imageArray.length];
            System.arraycopy(imageArray, 0, imageArray2, 0, imageArray.length);
            imageArray = imageArray2;
        }
        return imageArray;
    }

    public static Font[] growFontArray(Font[] fontArray, int n) {
        if (fontArray.length == n) {
            Font[] fontArray2 = new Font[2 * fontArray.length];
            System.arraycopy(fontArray, 0, fontArray2, 0, fontArray.length);
            fontArray = fontArray2;
        }
        return fontArray;
    }

    public static boolean[] growBooleanArray(boolean[] blArray, int n) {
        if (blArray.length == n) {
            boolean[] blArray2 = new boolean[2 * blArray.length];
            System.arraycopy(blArray, 0, blArray2, 0, blArray.length);
            blArray = blArray2;
        }
        return blArray;
    }

    public static String[][] growStringMatrix(String[][] stringArray, int n) {
        if (stringArray.length == n) {
            String[][] stringArray2 = new String[2 * stringArray.length][];
            System.arraycopy(stringArray, 0, stringArray2, 0, stringArray.length);
            stringArray = stringArray2;
        }
        return stringArray;
    }

    public static byte[][] growByteMatrix(byte[][] byArray, int n) {
        if (byArray.length == n) {
            byte[][] byArray2 = new byte[2 * byArray.length][];
            System.arraycopy(byArray, 0, byArray2, 0, byArray.length);
            byArray = byArray2;
        }
        return byArray;
    }

    public static int saveByte(String string, int n, byte by) {
        return MainCanvas.saveRecord(string, n, new byte[]{by});
    }

    public static byte loadByte(String string, int n) {
        return MainCanvas.loadRecord(string, n)[0];
    }

    public static int saveInt(String string, int n, int n2) {
        return MainCanvas.saveRecord(string, n, MainCanvas.intToByteArray(n2));
    }

    public static int loadInt(String string, int n) {
        return MainCanvas.byteArrayToInt(MainCanvas.loadRecord(string, n));
    }

    public static int saveBoolean(String string, int n, boolean bl) {
        byte[] byArray = new byte[]{(byte)(bl ? 1 : 0)};
        return MainCanvas.saveRecord(string, n, byArray);
    }

    public static boolean loadBoolean(String string, int n) {
        byte[] byArray = MainCanvas.loadRecord(string, n);
        // Here a failed load reads as false, but an empty record still throws.
        return byArray == null ? false : byArray[0] != 0;
    }

    public static int saveString(String string, int n, String string2) {
        return MainCanvas.saveRecord(string, n, MainCanvas.stringToUtf8Bytes(string2));
    }

    public static String loadString(String string, int n) {
        return MainCanvas.utf8BytesToString(MainCanvas.loadRecord(string, n));
    }

    public static int saveRecord(String string, int n, byte[] byArray) {
        RecordStore recordStore = null;
        try {
            // The store is opened without creating it, so it must already exist. A record id of -1
            // adds a new record and returns its id. Any failure logs, and -1 is returned.
            recordStore = RecordStore.openRecordStore(string, false);
            if (n == -1) {
                n = recordStore.addRecord(byArray, 0, byArray.length);
            } else {
                recordStore.setRecord(n, byArray, 0, byArray.length);
            }
        }
        catch (Exception exception) {
            DebugLog.fatalError("cann't save data to: " + string + " " + n);
            n = -1;
        }
        finally {
            try {
                // If the open failed, recordStore is still null. This close then throws, and the
                // empty catch swallows that.
                recordStore.closeRecordStore();
            }
            catch (Exception exception) {}
        }
        return n;
    }

    private static byte[] loadRecord(String string, int n) {
        RecordStore recordStore = null;
        byte[] byArray = null;
        try {
            recordStore = RecordStore.openRecordStore(string, false);
            byArray = recordStore.getRecord(n);
            // A record stored with no data reads back as an empty array. A failed read returns
            // null instead, and the loadByte and loadInt callers do not handle either case.
            if (byArray == null) {
                byArray = new byte[]{};
            }
        }
        catch (Exception exception) {
            DebugLog.printInfo("cann't load data from: " + string + " " + n);
        }
        finally {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception exception) {}
        }
        return byArray;
    }

    public static int saveByte(RecordStore recordStore, int n, byte by) {
        return MainCanvas.saveRecord(recordStore, n, new byte[]{by});
    }

    public static byte loadByte(RecordStore recordStore, int n) {
        return MainCanvas.loadRecord(recordStore, n)[0];
    }

    public static int saveInt(RecordStore recordStore, int n, int n2) {
        return MainCanvas.saveRecord(recordStore, n, MainCanvas.intToByteArray(n2));
    }

    public static int loadInt(RecordStore recordStore, int n) {
        return MainCanvas.byteArrayToInt(MainCanvas.loadRecord(recordStore, n));
    }

    public static int saveBoolean(RecordStore recordStore, int n, boolean bl) {
        byte[] byArray = new byte[]{(byte)(bl ? 1 : 0)};
        return MainCanvas.saveRecord(recordStore, n, byArray);
    }

    public static boolean loadBoolean(RecordStore recordStore, int n) {
        byte[] byArray = MainCanvas.loadRecord(recordStore, n);
        return byArray[0] != 0;
    }

    public static int saveString(RecordStore recordStore, int n, String string) {
        return MainCanvas.saveRecord(recordStore, n, MainCanvas.stringToUtf8Bytes(string));
    }

    public static String loadString(RecordStore recordStore, int n) {
        return MainCanvas.utf8BytesToString(MainCanvas.loadRecord(recordStore, n));
    }

    /**
     * This works like the store-name version, except the caller owns the already open store and
     * must close it.
     */
    public static int saveRecord(RecordStore recordStore, int n, byte[] byArray) {
        try {
            if (n == -1) {
                n = recordStore.addRecord(byArray, 0, byArray.length);
            } else {
                recordStore.setRecord(n, byArray, 0, byArray.length);
            }
        }
        catch (Exception exception) {
            String string = "<undefined>";
            try {
                string = recordStore.getName();
            }
            catch (Exception exception2) {
            }
            DebugLog.fatalError("cann't save data to: " + string + " " + n);
            n = -1;
        }
        return n;
    }

    public static byte[] loadRecord(RecordStore recordStore, int n) {
        byte[] byArray = null;
        try {
            byArray = recordStore.getRecord(n);
            if (byArray == null) {
                byArray = new byte[]{};
            }
        }
        catch (Exception exception) {
            String string = "<undefined>";
            try {
                string = recordStore.getName();
            }
            catch (Exception exception2) {
            }
            DebugLog.printInfo("cann't load data from: " + string + " " + n);
        }
        return byArray;
    }

    public static int byteArrayToInt(byte[] byArray) {
        DebugLog.check(byArray.length == 4, "Storage.byteArray2Int(): data.length == 4");
        // Reads the bytes big-endian. The masks undo the sign extension of the byte values: {0, 0,
        // 1, 2} gives 258, and {-1, -1, -1, -1} gives -1. A null input or one that is not 4 bytes
        // long fails here.
        return byArray[3] & 255 | byArray[2] << 8 & 65280 | byArray[1] << 16 & 0xFF0000 | byArray[0] << 24 & 0xFF000000;
    }

    public static byte[] intToByteArray(int n) {
        // This is the inverse of byteArrayToInt, so 258 becomes {0, 0, 1, 2}.
        return new byte[]{(byte)(n >> 24 & 255), (byte)(n >> 16 & 255), (byte)(n >> 8 & 255), (byte)(n & 255)};
    }

    public static byte[] stringToUtf8Bytes(String string) {
        byte[] byArray = null;
        try {
            // The first two names are tried because handsets differ in which spelling of the
            // charset they accept. The last resort uses writeUTF, which emits a 2-byte length and
            // modified UTF-8 (NUL and characters outside the BMP are encoded differently). The
            // prefix is stripped below. The result is null if every path fails.
            byArray = string.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            try {
                byArray = string.getBytes("UTF8");
            }
            catch (UnsupportedEncodingException unsupportedEncodingException2) {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    dataOutputStream.writeUTF(string);
                    dataOutputStream.flush();
                    byte[] byArray2 = byteArrayOutputStream.toByteArray();
                    byArray = new byte[byArray2.length - 2];
                    System.arraycopy(byArray2, 2, byArray, 0, byArray.length);
                    dataOutputStream.close();
                }
                catch (Exception exception) {
                }
            }
        }
        return byArray;
    }

    private static String utf8BytesToString(byte[] byArray) {
        String string = null;
        try {
            string = new String(byArray, "UTF-8");
        }
        catch (Exception exception) {
            try {
                string = new String(byArray, "UTF8");
            }
            catch (Exception exception2) {
                try {
                    // This rebuilds the 2-byte big-endian length prefix that readUTF expects in
                    // front of the data. When all three decoders fail, the method returns null.
                    byte[] byArray2 = new byte[byArray.length + 2];
                    byArray2[0] = (byte)(byArray.length >> 8);
                    byArray2[1] = (byte)(byArray.length & 255);
                    System.arraycopy(byArray, 0, byArray2, 2, byArray.length);
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray2);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    string = dataInputStream.readUTF();
                    dataInputStream.close();
                }
                catch (Exception exception3) {
                }
            }
        }
        return string;
    }

    public static String toHexEscaped(String string) {
        byte[] byArray = MainCanvas.stringToUtf8Bytes(string);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < byArray.length; ++i) {
            stringBuffer.append('%');
            // Every UTF-8 byte is escaped, even plain ASCII. The shift and mask keep negative
            // bytes to one nibble each. So "A" gives "%41", and the byte 0xD0 gives "%d0"
            // (toHexString writes lowercase).
            stringBuffer.append(Integer.toHexString(byArray[i] >> 4 & 15));
            stringBuffer.append(Integer.toHexString(byArray[i] & 15));
        }
        return stringBuffer.toString();
    }

    public static boolean isStarKey(int n) {
        // 42 is the key code of '*', and -6 is accepted too.
        if (n == 42 || n == -6) {
            return true;
        }
        return false;
    }

    public static boolean isHashKey(int n) {
        // 35 is the key code of '#', and -7 is accepted too.
        if (n == 35 || n == -7) {
            return true;
        }
        return false;
    }

    /**
     * The first MIDlet passed in is kept, and later arguments are ignored.
     */
    public static synchronized MainCanvas getInstance(DtvMIDlet dtvMIDlet) {
        if (instance == null) {
            instance = new MainCanvas(dtvMIDlet);
        }
        return instance;
    }

    private MainCanvas(DtvMIDlet dtvMIDlet) {
        this.paymentPending = false;
        this.pin = "none";
        this.serverUrl = "http://server.example/";
        this.started = false;
        this.midlet = dtvMIDlet;
    }

    public final void showScreen(Displayable displayable) {
        // onCanvas is set but never cleared in this class. Once the canvas has been shown,
        // dispatchEvent keeps routing input through the menu.
        if (displayable instanceof GameView) {
            this.onCanvas = true;
        }
        this.midlet.showScreen(displayable);
    }

    public final void hideStatus() {
        this.showingStatus = false;
    }

    public final void showStatus(String string, String string2) {
        this.leftLabel = string;
        this.rightLabel = string2;
        this.showingStatus = true;
        this.drawStatusBar();
    }

    public final void setStatusText(String string) {
        // The status bar is redrawn only when the text changes. Setting null brings back the
        // clock.
        if (this.statusText == null || !this.statusText.equals(string)) {
            this.statusText = string;
            this.drawStatusBar();
            canvas.flushGraphics();
        }
    }

    public final void setClipToCanvas() {
        Graphics graphics = canvas.graphics;
        // While the status bar shows, the bottom strip, one fontHeight tall, is kept out of the
        // drawing area.
        int n = this.showingStatus ? screenHeight - fontHeight : screenHeight;
        graphics.setClip(0, 0, screenWidth, n);
    }

    public final void clearCanvas() {
        Graphics graphics = canvas.graphics;
        int n = this.showingStatus ? screenHeight - fontHeight : screenHeight;
        graphics.setClip(0, 0, screenWidth, n);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, n);
    }

    public final void start() {
        this.running = true;
        (this.eventThread = new Thread(this)).start();
    }

    /**
     * This sets started, so run skips creating a new canvas and state manager. A thread still
     * running from before the pause carries on, so a new one starts only once it has ended.
     */
    public final void resume() {
        this.running = true;
        this.started = true;
        if (this.onCanvas) {
            this.screenManager.current.onUpdate();
        }
        synchronized (this) {
            if (this.eventThread == null) {
                (this.eventThread = new Thread(this)).start();
            }
        }
    }

    private synchronized boolean keepRunning() {
        if (!this.running) {
            this.eventThread = null;
        }
        return this.running;
    }

    public final void pause() {
        this.running = false;
    }

    public final int getCanvasHeight() {
        if (this.showingStatus) {
            return screenHeight - fontHeight;
        }
        return screenHeight;
    }

    /**
     * The image caches are released before the running flag drops and the current state exits.
     */
    public final void stop() {
        MainCanvas.releaseImageCaches();
        this.running = false;
        this.screenManager.exitCurrent();
    }

    /**
     * Only on the true path are the menus flushed and record 7 of "general" reset. The debug store
     * is deleted only if that write succeeded. The MIDlet exits either way.
     */
    public final void exitApp(boolean bl) {
        if (bl) {
            MenuManager.flush();
            if (MainCanvas.saveBoolean("general", 7, false) != -1) {
                DebugLog.deleteDebugStore();
            }
        }
        this.midlet.exit();
    }

    public final void setPinPair(String string, String string2) {
        this.pin = string;
        this.oldPin = string2;
    }

    public static void showAlert(String string, String string2, Displayable displayable) {
        MessageBox messageBox = new MessageBox(string, string2, null, "ok");
        messageBox.show(displayable);
    }

    public static boolean hasPointerEvents() {
        return ((Canvas)canvas).hasPointerEvents();
    }

    public final void run() {
        boolean bl = false;
        // The one-time setup is skipped when the thread comes from resume.
        if (!this.started) {
            this.screenManager = new StatesManager();
            canvas = new GameView();
            this.showScreen(canvas);
            ((Canvas)canvas).setFullScreenMode(true);
            try {
                // The pause falls between entering full-screen mode and reading the canvas size,
                // so the size is read after the switch.
                Thread.sleep(300L);
            }
            catch (Exception exception) {
            }
            canvas.updateSize();
            screenWidth = canvas.width;
            screenHeight = canvas.height;
            DebugLog.printInfo("SIZE: " + screenWidth + "x" + screenHeight);
            Screen.setDisplay(this);
            Screen.screenHeight = screenHeight;
            Screen.screenWidth = screenWidth;
            MessageBox.width = screenWidth;
            MessageBox.height = screenHeight - fontHeight;
            MessageBox.keys = this;
            MessageBox.display = Display.getDisplay(this.midlet);
            StatesManager.push(new InitAppState());
        }
        while (this.keepRunning()) {
            try {
                if (bl) {
                    this.screenManager = new StatesManager();
                    this.showScreen(canvas);
                    StatesManager.push(new InitAppState());
                    bl = false;
                }
                // processEvents returns only after running is cleared; the thread then ends
                // unless resume has set it again meanwhile.
                this.processEvents();
            }
            catch (Exception exception) {
                bl = true;
                DebugLog.printInfo("unexpected exception: " + exception.toString() + ' ' + exception.getMessage());
                exception.printStackTrace();
                this.exitApp(false);
            }
        }
    }

    public final HttpLoader createRequest(int n, String string) {
        HttpLoader httpLoader = new HttpLoader(n, string);
        httpLoader.setParam("version", this.version);
        httpLoader.setParam("pin", this.pin);
        // old_pin is sent only while a PIN change is pending, that is, between savePin and
        // clearOldPin.
        if (this.oldPin != null) {
            httpLoader.setParam("old_pin", this.oldPin);
        }
        httpLoader.setParam("platform", this.platform);
        return httpLoader;
    }

    public final void commandAction(Command command, Displayable displayable) {
        String string;
        // Command type 4 is Command.OK, so the typed text replaces the selected item. Any other
        // command, such as Cancel, just returns to the canvas.
        if (command.getCommandType() == 4) {
            TextBox textBox = (TextBox)displayable;
            string = textBox.getString();
            int n = this.menu.selected;
            this.menu.setItemText(n, string);
        }
        this.showScreen(canvas);
        this.menu.paint(canvas.graphics);
        canvas.flushGraphics();
    }

    public final void drawStatusBar() {
        Graphics graphics = canvas.graphics;
        this.drawSoftKeys(graphics, this.leftLabel, this.rightLabel);
        int n = screenHeight - fontHeight;
        graphics.setFont(plainFont);
        // Anchor 17 is HCENTER | TOP. The text is centred in the strip that drawSoftKeys just
        // cleared, and the clip stays on that strip.
        graphics.drawString(this.statusText == null ? MainCanvas.currentTime() : this.statusText, screenWidth >> 1, n, 17);
    }

    public final void drawSoftKeys(Graphics graphics, String string, String string2) {
        int n = screenHeight - fontHeight;
        // This narrows the clip to the bottom strip and leaves it there. repaint therefore draws
        // the status bar last.
        graphics.setClip(0, n, screenWidth, fontHeight);
        graphics.setColor(0);
        graphics.fillRect(0, n, screenWidth, fontHeight);
        graphics.setFont(boldFont);
        if (string != null) {
            // Each label is centred on its third of the screen. With a width of 240, the centres
            // are x 40 and x 200.
            int n2 = screenWidth / 6;
            graphics.setColor(9218482);
            graphics.drawRoundRect(0, n, screenWidth / 3 - 1, fontHeight - 1, 10, 10);
            graphics.setColor(14606046);
            graphics.drawString(string, n2, n, 17);
        }
        if (string2 != null) {
            int n3 = screenWidth - screenWidth / 6;
            graphics.setColor(9218482);
            graphics.drawRoundRect(screenWidth - screenWidth / 3, n, screenWidth / 3 - 1, fontHeight - 1, 10, 10);
            graphics.setColor(14606046);
            graphics.drawString(string2, n3, n, 17);
        }
    }

    public final void repaint() {
        Screen screen = this.screenManager.current;
        Graphics graphics = canvas.graphics;
        screen.paint(graphics);
        if (this.menu != null) {
            this.menu.paint(graphics);
        }
        if (this.showingStatus) {
            this.drawStatusBar();
        }
        canvas.flushGraphics();
    }

    private static boolean isQueueEmpty() {
        if (queueHead == queueTail) {
            return true;
        }
        return false;
    }

    private static TaskCommand popEvent() {
        MainCanvas mainCanvas = instance;
        synchronized (mainCanvas) {
            // The slot is read before the head moves. The & 31 then wraps index 32 back to 0.
            TaskCommand taskCommand = eventQueue[queueHead++];
            queueHead &= 31;
            return taskCommand;
        }
    }

    public static void pushPointerEvent(TaskCommand taskCommand) {
        MainCanvas mainCanvas = instance;
        synchronized (mainCanvas) {
            int n;
            // Only pointer events come through here. The tail slot sits one below queueTail modulo
            // 32: a tail of 0 gives (0 + 32 - 1) & 31 = 31, the slot written last before the index
            // wrapped.
            DebugLog.check(taskCommand.type == 19 || taskCommand.type == 20, "pushPointerPressedEvent: event must be PointerPressedEvent or PointerDraggedEvent");
            // a pending event of the same kind at the tail is replaced instead of queued again
            if (!MainCanvas.isQueueEmpty() && eventQueue[n = queueTail + 32 - 1 & 31].type == taskCommand.type) {
                eventQueue[n] = taskCommand;
            } else {
                MainCanvas.enqueueEvent(taskCommand);
            }
        }
    }

    public static void enqueueEvent(TaskCommand taskCommand) {
        MainCanvas mainCanvas = instance;
        synchronized (mainCanvas) {
            // The waiting loop in processEvents is only woken on the empty-to-non-empty
            // transition. The waiter cannot run until this lock is released, so it always sees the
            // slot written below.
            if (MainCanvas.isQueueEmpty()) {
                ((Object)instance).notify();
            }
            // The write and the wrap of queueTail are done under the instance lock. After the
            // wrap, queueTail reaching queueHead means the ring has overflowed, and checkOrExit
            // treats that as fatal.
            eventQueue[queueTail++] = taskCommand;
            queueTail &= 31;
            DebugLog.checkOrExit(queueHead != queueTail, "Queue is full");
        }
    }

    private void processEvents() {
        while (this.running) {
            MainCanvas mainCanvas = instance;
            synchronized (mainCanvas) {
                // The wait is bounded to idleTickMs. When no event arrives in that time, the loop
                // still runs once and dispatches the idle command, whose id is those idleTickMs:
                // screens add it to their timers as the milliseconds that passed.
                if (MainCanvas.isQueueEmpty()) {
                    try {
                        ((Object)this).wait(idleTickMs);
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
            }
            this.screenManager.applyPending();
            // An idle pass counts a tick, and dispatchEvent uses the tick parity to redraw the
            // clock. A pass that finds events drains the whole queue before waiting again.
            if (MainCanvas.isQueueEmpty()) {
                this.dispatchEvent(TaskCommand.createTimer(idleTickMs));
                ++this.tickCount;
                continue;
            }
            while (!MainCanvas.isQueueEmpty()) {
                TaskCommand taskCommand = MainCanvas.popEvent();
                this.dispatchEvent(taskCommand);
            }
        }
    }

    private void dispatchEvent(TaskCommand taskCommand) {
        int n;
        HttpLoader httpLoader;
        // While no fixed status text is set, the clock is redrawn on every other idle tick.
        if (taskCommand.type == 1 && this.showingStatus && this.tickCount % 2 == 0 && this.statusText == null) {
            this.drawStatusBar();
        }
        // A pending PIN change ends on a type 17 event or on an HTTP reply carrying 402. Either
        // way, record 23 of "general" is emptied and old_pin stops being sent.
        if (this.oldPin != null) {
            if (taskCommand.type == 17) {
                this.clearOldPin();
            } else if (taskCommand.type == 4 && (n = (httpLoader = taskCommand.packet).errorCode) == 402) {
                this.clearOldPin();
            }
        }
        // The pending-payment flag is cleared both in memory and in record 24 of "general". A
        // restart therefore does not ask again.
        if (taskCommand.type == 17 && this.paymentPending) {
            this.paymentPending = false;
            MainCanvas.saveString("general", 24, "");
        }
        if (taskCommand.type == 4) {
            httpLoader = taskCommand.packet;
            int n2 = httpLoader.errorCode;
            if (n2 == 403) {
                MainCanvas.showAlert("Ошибка", "Доступ запрещен", null);
            } else if (n2 == 402) {
                DebugLog.printInfo("payment is required");
                boolean bl = true;
                // A second 402 while an earlier payment is still unconfirmed asks first. The
                // message box result decides whether the payment page is shown again.
                if (this.paymentPending) {
                    MessageBox messageBox = new MessageBox("Оплата", "СМС с оплатой была уже отправлена, но платеж пока не подтвержден. Хотите послать СМС еще раз?", "да", "нет");
                    messageBox.show(null);
                    bl = messageBox.okPressed;
                }
                // When the user accepts, the reply page is shown as a new state, and the event
                // never reaches the state manager. When the user declines, the event falls through
                // to handleEvent below.
                if (bl) {
                    Screen screen = this.screenManager.current;
                    DtvPageState dtvPageState = new DtvPageState(screen);
                    dtvPageState.parsePage(taskCommand.packet.data);
                    httpLoader.copy();
                    StatesManager.push(dtvPageState);
                    return;
                }
            } else if (n2 == 351 || n2 == 300) {
                // The reply body is taken as the new PIN. savePin keeps the current PIN as oldPin,
                // and the same request is re-sent carrying both. When a change is already pending,
                // nothing is re-sent and the reply goes on to the state manager.
                DebugLog.printInfo("client must update PIN");
                if (this.oldPin == null) {
                    try {
                        String string = MainCanvas.utf8BytesToString(httpLoader.data);
                        this.savePin(this.pin, string);
                        HttpLoader httpLoader2 = httpLoader.copy();
                        httpLoader2.setParam("pin", this.pin);
                        httpLoader2.setParam("old_pin", this.oldPin);
                        httpLoader2.start();
                        return;
                    }
                    catch (Exception exception) {
                        DebugLog.printInfo("new PIN is null");
                    }
                } else {
                    DebugLog.printInfo("cann't activate new PIN");
                }
            }
        } else if (this.onCanvas && this.menu != null) {
            int n3;
            int n4;
            if (taskCommand.type == 2) {
                n = taskCommand.number;
                // UP and DOWN move the menu selection. The event is consumed here and never
                // reaches the state manager.
                if (n == this.keyUp) {
                    if (this.menu != null && this.menu.movePrevious(false)) {
                        this.menu.paint(canvas.graphics);
                        canvas.flushGraphics();
                    }
                    return;
                }
                if (n == this.keyDown) {
                    if (this.menu.moveNext(false)) {
                        this.menu.paint(canvas.graphics);
                        canvas.flushGraphics();
                    }
                    return;
                }
                // 48..57 are the key codes for the digits '0' to '9'. On an item of type 51, the
                // fire key or a digit opens the text editor.
                if (n == this.keyFire || n >= 48 && n <= 57) {
                    if (this.menu == null) {
                        return;
                    }
                    if ((n4 = this.menu.selected) != -1 && (n3 = this.menu.getItemType(n4)) == 51) {
                        this.showInputBox(this.menu.getItemText(n4));
                        this.menu.selectItem(n4);
                        return;
                    }
                } else if (n == this.keyLeft ? this.menu.scrollUp() : n == this.keyRight && this.menu.scrollDown()) {
                    this.menu.paint(canvas.graphics);
                    canvas.flushGraphics();
                }
            } else if (taskCommand.type == 11) {
                n = taskCommand.number;
                if (n == this.keyUp) {
                    if (this.menu != null && this.menu.movePrevious(true)) {
                        this.menu.paint(canvas.graphics);
                        canvas.flushGraphics();
                    }
                    return;
                }
                if (n == this.keyDown && this.menu.moveNext(true)) {
                    this.menu.paint(canvas.graphics);
                    canvas.flushGraphics();
                }
                return;
            } else if (taskCommand.type == 19) {
                // Values 2, 3 and 4 are the above-thumb, on-thumb and below-thumb zones, as
                // numbered by scrollBarZoneAt. 0 turns the press into a key event with code -7, which
                // isHashKey accepts. Other values below 1000 pass through unchanged.
                switch (n4 = this.menu.getItemAt(taskCommand.number, taskCommand.index)) {
                    case 0: {
                        taskCommand = TaskCommand.createKeyPressed(-7);
                        break;
                    }
                    case 2: {
                        if (this.menu.scrollUp()) {
                            this.menu.paint(canvas.graphics);
                            canvas.flushGraphics();
                        }
                        return;
                    }
                    case 4: {
                        if (this.menu.scrollDown()) {
                            this.menu.paint(canvas.graphics);
                            canvas.flushGraphics();
                        }
                        return;
                    }
                    case 3: {
                        // A press on the thumb only records its y. The drag events that follow
                        // scroll by the distance moved from here.
                        this.lastDragY = taskCommand.index;
                        return;
                    }
                    default: {
                        // values from 1000 up address a menu item
                        if (n4 >= 1000) {
                            int n5 = n4 - 1000;
                            this.menu.selectItem(n5);
                            n3 = this.menu.getItemType(n5);
                            if (n3 == 51) {
                                this.showInputBox(this.menu.getItemText(n5));
                                this.menu.selectItem(n5);
                                return;
                            }
                            // Game action 8 is Canvas.FIRE. A tap on an ordinary item is therefore
                            // handled as pressing the fire key on it.
                            n = ((Canvas)canvas).getKeyCode(8);
                            taskCommand = TaskCommand.createKeyPressed(n);
                            break;
                        }
                        break;
                    }
                }
            } else if (taskCommand.type == 20) {
                switch (this.menu.getItemAt(taskCommand.number, taskCommand.index)) {
                    case 2: 
                    case 3: 
                    case 4: {
                        // The delta is the y movement since the previous press or drag event.
                        // lastDragY is updated even when the menu did not move, so deltas never
                        // add up.
                        if (this.menu.scrollByFraction(taskCommand.index - this.lastDragY)) {
                            this.menu.paint(canvas.graphics);
                            canvas.flushGraphics();
                        }
                        this.lastDragY = taskCommand.index;
                        return;
                    }
                }
            } else if (taskCommand.type == 1 && (n = this.menu.selected) != -1 && this.menu.getItemType(n) == 51) {
                this.menu.paint(canvas.graphics);
                canvas.flushGraphics();
            }
        }
        // Every event not consumed above reaches the current state, including pointer events
        // rewritten into key events. Pending state changes are then applied.
        this.screenManager.handleEvent(taskCommand);
        this.screenManager.applyPending();
    }

    private void showInputBox(String string) {
        TextBox textBox = new TextBox("Ввод", string, 256, 0);
        textBox.setCommandListener(this);
        textBox.addCommand(new Command("OK", 4, 0));
        textBox.addCommand(new Command("Отмена", 3, 0));
        this.showScreen(textBox);
    }

    private static String currentTime() {
        Calendar calendar = Calendar.getInstance();
        // Field 12 is MINUTE and field 11 is HOUR_OF_DAY. Only the minutes are zero-padded, so
        // 9:05 shows as "9:05".
        String string = Integer.toString(calendar.get(12));
        if (calendar.get(12) < 10) {
            string = '0' + string;
        }
        return Integer.toString(calendar.get(11)) + ':' + string;
    }

    /**
     * string is the current PIN and string2 is the new one. The new PIN goes to record 3 and the
     * previous one to record 23. pin becomes the new value and oldPin the previous one.
     */
    private void savePin(String string, String string2) {
        DebugLog.printInfo("");
        MainCanvas.saveString("general", 3, string2);
        MainCanvas.saveString("general", 23, string);
        this.pin = string2;
        this.oldPin = string;
    }

    private void clearOldPin() {
        MainCanvas.saveString("general", 23, "");
        this.oldPin = null;
    }
}
