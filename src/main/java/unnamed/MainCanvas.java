/*
 * Runs the application's single full-screen canvas. run builds a GameView and a StatesManager
 * once, pushes InitAppState, then loops in processEvents, which drains TaskCommands from a 32-slot
 * ring queue that other threads fill through enqueueEvent and pushPointerEvent, or dispatches an
 * idle command when nothing arrives within idleTickMs. dispatchEvent lets HTTP replies (forbidden,
 * payment, PIN update) and an optional ListMenu consume events before the rest reach the state
 * manager. Static helpers grow arrays, store typed values in RMS records as big-endian or UTF-8
 * bytes, open two image caches lazily, and draw and hit-test the soft keys and scroll bars.
 * getInstance must run before any event is queued, because the queue locks on the instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import tv.sylatro.DtvMIDlet;

/**
 * A singleton made by getInstance. The queue statics and canvas are shared by every thread that
 * posts events.
 */
public final class MainCanvas
implements Runnable, CommandListener {
    /**
     * The bold font's height also sets the height of the status strip.
     */
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Used for the status text in the middle of the bottom strip, while the soft-key labels use
     * the bold font.
     */
    public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Every layout that reserves the bottom strip subtracts this: softKeyAt, the clip methods,
     * getCanvasHeight and the MessageBox height set in run.
     */
    public static final int fontHeight = MainCanvas.boldFont.getHeight();
    /**
     * Both caches are opened lazily by their getters and set back to null on release, so the next
     * getter call reopens them.
     */
    private static ImageCache dtvImages;
    private static ImageCache interfaceImages;
    public StatesManager screenManager;
    /**
     * Set in run only after full-screen mode is on. Until then it is 0, so the hit tests and
     * drawing helpers give meaningful results only after startup.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Shared drawing target; its graphics object is drawn into and shown by flushGraphics.
     */
    public static GameView canvas;
    public DtvMIDlet midlet;
    public Image statusImage;
    public String version;
    public String platform;
    public String language;
    /**
     * dispatchEvent compares the number of key events with these codes. They are not set in this
     * class.
     */
    public int keyFire;
    public int keyLeft;
    public int keyRight;
    public int keyUp;
    public int keyDown;
    /**
     * While true, a payment-required reply first asks before the payment page is shown again. A
     * type-17 event clears it together with record 24 of "general".
     */
    public boolean paymentPending;
    /**
     * Set only when a GameView is shown. Nothing in this class clears it, so menu handling resumes
     * as soon as the canvas is shown again after the text editor.
     */
    private boolean onCanvas;
    /**
     * Written by start, resume, pause and stop. keepRunning and the processEvents loop read it.
     */
    private boolean running;
    /** The event thread; it clears this itself, under this lock, when it ends. */
    private Thread eventThread;
    public ListMenu menu;
    /**
     * Starts as "none" and goes out as the pin parameter of every request made by createRequest.
     */
    public String pin;
    public String serverUrl;
    /**
     * Non-null while a PIN change is waiting to be confirmed, and then sent as old_pin. It is
     * cleared by a type-17 event or a payment-required reply.
     */
    private String oldPin;
    /**
     * When true, the bottom fontHeight rows belong to the status strip and the clip and clear
     * methods leave them out.
     */
    private boolean showingStatus;
    private String leftLabel;
    private String rightLabel;
    /**
     * Null means the strip shows the current time instead of text.
     */
    private String statusText;
    /**
     * Counts idle rounds of processEvents only. dispatchEvent redraws the clock when it is even.
     */
    private int tickCount;
    /**
     * Once set by resume, run skips the one-time canvas and state manager setup.
     */
    private boolean started;
    private static MainCanvas instance;
    /**
     * Ring buffer. queueHead == queueTail means empty, so at most 31 events can be pending at
     * once.
     */
    private static final TaskCommand[] eventQueue = new TaskCommand[32];
    /** How long the event loop waits for an event; the idle command carries it as the time that passed. */
    public static final int idleTickMs = 500;
    /**
     * Index of the next event to pop. Like queueTail, it wraps with & 31.
     */
    private static int queueHead;
    /**
     * Index of the next free slot.
     */
    private static int queueTail;
    /**
     * Y of the last press on the thumb or of the last drag, so that each drag scrolls by the
     * distance moved since then.
     */
    private int lastDragY;

    /**
     * Returns 1 for the left third of the bottom strip, 0 for the right third and -1 elsewhere.
     * For example, with screenWidth=240, screenHeight=320 and fontHeight=16, the left key covers x
     * 0..79 and the right key x 160..239, both for y 304..319. These are the boxes drawSoftKeys
     * outlines.
     */
    public static int softKeyAt(int x, int y) {
        if (x >= 0 && x <= screenWidth / 3 - 1 && y >= screenHeight - fontHeight && y <= screenHeight - 1) {
            return 1;
        }
        if (x >= screenWidth - screenWidth / 3 && x <= screenWidth - 1 && y >= screenHeight - fontHeight && y <= screenHeight - 1) {
            return 0;
        }
        return -1;
    }

    /**
     * Hit-tests a vertical scroll bar. (x, y) is the point and (barX, barY, barWidth, barHeight)
     * is the bar rectangle. scrollOffset/contentHeight places the thumb and thumbLength is the
     * thumb length. It returns -1 outside the rectangle, 2 above the thumb, 3 on it and 4 below
     * it. For example, barY=20, barHeight=100, scrollOffset=30 and contentHeight=150 put the thumb
     * top at 20 + 100*30/150 + 1 = 41. A contentHeight of 0 throws for any point inside the
     * rectangle.
     */
    public static int scrollBarZoneAt(int x, int y, int barX, int barY, int barWidth, int barHeight, int scrollOffset, int contentHeight, int thumbLength) {
        // Half-open test: the column barX+barWidth and the row barY+barHeight are already outside.
        if (x < barX || x >= barX + barWidth || y < barY || y >= barY + barHeight) {
            return -1;
        }
        // The +1 matches the one-pixel offset that drawScrollBar gives the thumb below the track's
        // top edge.
        int thumbTop = barY + barHeight * scrollOffset / contentHeight + 1;
        if (y < thumbTop) {
            return 2;
        }
        if (y >= thumbTop + thumbLength) {
            return 4;
        }
        return 3;
    }

    /**
     * Draws only when viewHeight < contentHeight. The track is viewHeight - barWidth - 2 long, at
     * the right edge of the left..left+width area. For example, viewHeight=100 and barWidth=4
     * give a track of 94. Then contentHeight=200 and scrollOffset=50 put the thumb at
     * 94*50/200 + 1 = 24. A requested thumbLength of 80 is cut to 94 - 24 = 70, so the thumb
     * never runs past the track.
     */
    public static void drawScrollBar(Graphics graphics, int width, int viewHeight, int contentHeight, int left, int top, int barWidth, int thumbLength, int scrollOffset) {
        int thumbHeight;
        int thumbOffset;
        if (viewHeight < contentHeight) {
            int trackLength = viewHeight - barWidth - 2;
            // The outline is barWidth+1 wide and sits barWidth+2 from the right edge, so the thumb
            // filled at barX+1 lies just inside it.
            int barX = left + width - barWidth - 2;
            graphics.setColor(0);
            graphics.drawRect(barX, top, barWidth + 1, trackLength);
            // Integer division rounds the thumb position down, so it reaches the track end only
            // when scrollOffset equals contentHeight.
            thumbOffset = trackLength * scrollOffset / contentHeight + 1;
            thumbHeight = thumbLength < trackLength - thumbOffset ? thumbLength : trackLength - thumbOffset;
            graphics.setColor(9218482);
            graphics.fillRect(barX + 1, top + thumbOffset, barWidth, thumbHeight);
        }
    }

    /**
     * The first call creates and opens the "dtvimage" cache. Later calls return the same object
     * until releaseImageCaches or initImageCaches clears the field.
     */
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

    /**
     * Returns null for a name the interface cache does not hold, or when its stored bytes do not
     * decode as an image.
     */
    public static Image loadInterfaceImage(String name) {
        ImageCache imageCache = MainCanvas.getInterfaceImages();
        int index = imageCache.indexOf(name);
        if (index == -1) {
            return null;
        }
        try {
            byte[] data = imageCache.getEntry(index);
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception exception) {
            DebugLog.warn("wrong image data in interface image cache");
            // Dropping the undecodable entry means the next lookup of this name returns null at
            // once instead of failing to decode again.
            imageCache.remove(index);
            return null;
        }
    }

    /**
     * Deletes and recreates the "dtvimage" store empty. Nulling the field forces getDtvImages to
     * open the new store rather than keep a handle on the deleted one.
     */
    public static void initImageCaches() {
        ImageCache.deleteCache("dtvimage");
        ImageCache.create("dtvimage", 2, 50, 500000);
        dtvImages = null;
    }

    /**
     * Stores both caches so their entries persist, then nulls them so any later use reopens them
     * from storage.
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

    public static String[] growStringArray(String[] array, int count) {
        // The array doubles only when it is exactly full (count == length); otherwise it is
        // returned unchanged. A zero-length array stays zero-length, because 2*0 = 0. Callers must
        // keep the returned reference.
        if (array.length == count) {
            String[] grown = new String[2 * array.length];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        return array;
    }

    /**
     * Same doubling rule as growStringArray: a length-4 array with count 4 becomes length 8 with
     * the first four values copied and zeros after them.
     */
    public static int[] growIntArray(int[] array, int count) {
        if (array.length == count) {
            int[] grown = new int[2 * array.length];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        return array;
    }

    public static byte[] growByteArray(byte[] array, int count) {
        if (array.length == count) {
            byte[] grown = new byte[2 * array.length];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        return array;
    }

    public static Image[] growImageArray(Image[] array, int count) {
        if (array.length == count) {
            Image[] grown = new Image[2 * array.length];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        return array;
    }

    public static Font[] growFontArray(Font[] array, int count) {
        if (array.length == count) {
            Font[] grown = new Font[2 * array.length];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        return array;
    }

    public static boolean[] growBooleanArray(boolean[] array, int count) {
        if (array.length == count) {
            boolean[] grown = new boolean[2 * array.length];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        return array;
    }

    /**
     * Only the outer array grows. The row arrays are copied by reference, so grown and old arrays
     * share them.
     */
    public static String[][] growStringMatrix(String[][] array, int count) {
        if (array.length == count) {
            String[][] grown = new String[2 * array.length][];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        return array;
    }

    /**
     * As with growStringMatrix, only the row references are copied into the doubled outer array.
     */
    public static byte[][] growByteMatrix(byte[][] array, int count) {
        if (array.length == count) {
            byte[][] grown = new byte[2 * array.length][];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        return array;
    }

    /**
     * The name-based helpers open the store with createIfNecessary false, so the store must
     * already exist. Each open is matched by a close in saveRecord or loadRecord.
     */
    public static int saveByte(String storeName, int recordId, byte value) {
        return MainCanvas.saveRecord(storeName, recordId, new byte[]{value});
    }

    /**
     * Needs an existing record of at least one byte. loadRecord gives null for an unreadable
     * record and an empty array for an empty one, and neither can be indexed.
     */
    public static byte loadByte(String storeName, int recordId) {
        return MainCanvas.loadRecord(storeName, recordId)[0];
    }

    public static int saveInt(String storeName, int recordId, int value) {
        return MainCanvas.saveRecord(storeName, recordId, MainCanvas.intToByteArray(value));
    }

    /**
     * The record must hold exactly four bytes, as written by saveInt.
     */
    public static int loadInt(String storeName, int recordId) {
        return MainCanvas.byteArrayToInt(MainCanvas.loadRecord(storeName, recordId));
    }

    public static int saveBoolean(String storeName, int recordId, boolean value) {
        return MainCanvas.saveRecord(storeName, recordId, new byte[]{(byte)(value ? 1 : 0)});
    }

    /**
     * Unlike loadByte, a record that cannot be read yields false instead of an exception.
     */
    public static boolean loadBoolean(String storeName, int recordId) {
        byte[] data = MainCanvas.loadRecord(storeName, recordId);
        return data == null ? false : data[0] != 0;
    }

    public static int saveString(String storeName, int recordId, String value) {
        return MainCanvas.saveRecord(storeName, recordId, MainCanvas.stringToUtf8Bytes(value));
    }

    /**
     * An empty record gives "". An unreadable record gives null, because each decoding attempt in
     * utf8BytesToString fails on the null array and the exception is swallowed.
     */
    public static String loadString(String storeName, int recordId) {
        return MainCanvas.utf8BytesToString(MainCanvas.loadRecord(storeName, recordId));
    }

    /**
     * A recordId of -1 adds a new record and returns its new id. Any other id overwrites that
     * record and is returned unchanged. On any failure it logs a fatal error and returns -1, which
     * exitApp tests.
     */
    public static int saveRecord(String storeName, int recordId, byte[] data) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            if (recordId == -1) {
                recordId = recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(recordId, data, 0, data.length);
            }
        }
        catch (Exception exception) {
            DebugLog.fatalError("cann't save data to: " + storeName + " " + recordId);
            recordId = -1;
        }
        finally {
            // Closing after every call keeps the store's open count balanced, since RMS closes a
            // store only after as many closes as opens. If opening failed, recordStore is null and
            // the resulting exception is swallowed here.
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception exception) {}
        }
        return recordId;
    }

    /**
     * Returns the record's bytes, an empty array when the record exists but holds no data
     * (getRecord then returns null), and null when the store or record cannot be read.
     */
    private static byte[] loadRecord(String storeName, int recordId) {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            data = recordStore.getRecord(recordId);
            if (data == null) {
                data = new byte[]{};
            }
        }
        catch (Exception exception) {
            DebugLog.printInfo("cann't load data from: " + storeName + " " + recordId);
        }
        finally {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception exception) {}
        }
        return data;
    }

    /**
     * These overloads work on a store the caller has opened and still owns. They never close it.
     */
    public static int saveByte(RecordStore recordStore, int recordId, byte value) {
        return MainCanvas.saveRecord(recordStore, recordId, new byte[]{value});
    }

    public static byte loadByte(RecordStore recordStore, int recordId) {
        return MainCanvas.loadRecord(recordStore, recordId)[0];
    }

    public static int saveInt(RecordStore recordStore, int recordId, int value) {
        return MainCanvas.saveRecord(recordStore, recordId, MainCanvas.intToByteArray(value));
    }

    public static int loadInt(RecordStore recordStore, int recordId) {
        return MainCanvas.byteArrayToInt(MainCanvas.loadRecord(recordStore, recordId));
    }

    public static int saveBoolean(RecordStore recordStore, int recordId, boolean value) {
        return MainCanvas.saveRecord(recordStore, recordId, new byte[]{(byte)(value ? 1 : 0)});
    }

    public static boolean loadBoolean(RecordStore recordStore, int recordId) {
        byte[] data = MainCanvas.loadRecord(recordStore, recordId);
        return data[0] != 0;
    }

    public static int saveString(RecordStore recordStore, int recordId, String value) {
        return MainCanvas.saveRecord(recordStore, recordId, MainCanvas.stringToUtf8Bytes(value));
    }

    public static String loadString(RecordStore recordStore, int recordId) {
        return MainCanvas.utf8BytesToString(MainCanvas.loadRecord(recordStore, recordId));
    }

    /**
     * Same -1 convention as the name-based saveRecord, but the store stays open.
     */
    public static int saveRecord(RecordStore recordStore, int recordId, byte[] data) {
        try {
            if (recordId == -1) {
                recordId = recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(recordId, data, 0, data.length);
            }
        }
        catch (Exception exception) {
            // The store name is only for the log message. If it cannot be read, as from a closed
            // store, the placeholder is used.
            String storeName = "<undefined>";
            try {
                storeName = recordStore.getName();
            }
            catch (Exception exception2) {
            }
            DebugLog.fatalError("cann't save data to: " + storeName + " " + recordId);
            recordId = -1;
        }
        return recordId;
    }

    /**
     * Public so that callers holding an open store can read raw bytes. Like the private overload,
     * it returns an empty array for an empty record and null on failure.
     */
    public static byte[] loadRecord(RecordStore recordStore, int recordId) {
        byte[] data = null;
        try {
            data = recordStore.getRecord(recordId);
            if (data == null) {
                data = new byte[]{};
            }
        }
        catch (Exception exception) {
            String storeName = "<undefined>";
            try {
                storeName = recordStore.getName();
            }
            catch (Exception exception2) {
            }
            DebugLog.printInfo("cann't load data from: " + storeName + " " + recordId);
        }
        return data;
    }

    /**
     * Big-endian: data[0] is the most significant byte. The masks undo Java's sign extension of
     * bytes. For {0, 0, 1, -1}, data[3] & 255 gives 255 instead of -1 and data[2] << 8 gives 256,
     * so the result is 511.
     */
    public static int byteArrayToInt(byte[] data) {
        DebugLog.check(data.length == 4, "Storage.byteArray2Int(): data.length == 4");
        return data[3] & 255 | data[2] << 8 & 65280 | data[1] << 16 & 0xFF0000 | data[0] << 24 & 0xFF000000;
    }

    /**
     * Inverse of byteArrayToInt: 511 becomes {0, 0, 1, -1}, and -1 becomes four bytes of -1.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte)(value >> 24 & 255), (byte)(value >> 16 & 255), (byte)(value >> 8 & 255), (byte)(value & 255)};
    }

    /**
     * Tries two spellings of the UTF-8 charset name. The last fallback uses writeUTF, which writes
     * a two-byte length followed by modified UTF-8; that differs from standard UTF-8 for the NUL
     * character and characters outside the Basic Multilingual Plane. If every attempt fails, the
     * result is null.
     */
    public static byte[] stringToUtf8Bytes(String text) {
        byte[] bytes = null;
        try {
            bytes = text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            try {
                bytes = text.getBytes("UTF8");
            }
            catch (UnsupportedEncodingException unsupportedEncodingException2) {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    dataOutputStream.writeUTF(text);
                    dataOutputStream.flush();
                    byte[] prefixed = byteArrayOutputStream.toByteArray();
                    // Strips the two-byte length prefix that writeUTF puts before the encoded
                    // text.
                    bytes = new byte[prefixed.length - 2];
                    System.arraycopy(prefixed, 2, bytes, 0, bytes.length);
                    dataOutputStream.close();
                }
                catch (Exception exception) {
                }
            }
        }
        return bytes;
    }

    /**
     * Inverse of stringToUtf8Bytes. It returns null when every decoding attempt fails, including
     * for a null array.
     */
    private static String utf8BytesToString(byte[] bytes) {
        String text = null;
        try {
            text = new String(bytes, "UTF-8");
        }
        catch (Exception exception) {
            try {
                text = new String(bytes, "UTF8");
            }
            catch (Exception exception2) {
                try {
                    // readUTF expects the byte count first, high byte then low byte. For 300 bytes
                    // the prefix is 1, 44.
                    byte[] prefixed = new byte[bytes.length + 2];
                    prefixed[0] = (byte)(bytes.length >> 8);
                    prefixed[1] = (byte)(bytes.length & 255);
                    System.arraycopy(bytes, 0, prefixed, 2, bytes.length);
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(prefixed);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    text = dataInputStream.readUTF();
                    dataInputStream.close();
                }
                catch (Exception exception3) {
                }
            }
        }
        return text;
    }

    /**
     * Every byte becomes %xx in lowercase hex, letters included. "A" (byte 65) gives "%41". For a
     * negative byte such as -61, -61 >> 4 is -4, and & 15 turns that into 12, so the output is
     * "%c3" and not a sign-extended value.
     */
    public static String toHexEscaped(String text) {
        byte[] bytes = MainCanvas.stringToUtf8Bytes(text);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            stringBuffer.append('%');
            stringBuffer.append(Integer.toHexString(bytes[i] >> 4 & 15));
            stringBuffer.append(Integer.toHexString(bytes[i] & 15));
        }
        return stringBuffer.toString();
    }

    public static boolean isStarKey(int keyCode) {
        // Besides KEY_STAR, the key code of '*', -6 is accepted too.
        if (keyCode == Canvas.KEY_STAR || keyCode == -6) {
            return true;
        }
        return false;
    }

    public static boolean isHashKey(int keyCode) {
        // Besides KEY_POUND, the key code of '#', -7 is accepted too.
        if (keyCode == Canvas.KEY_POUND || keyCode == -7) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized so that only one instance is ever built. After the first call the argument is
     * ignored.
     */
    public static synchronized MainCanvas getInstance(DtvMIDlet dtvMIDlet) {
        if (instance == null) {
            instance = new MainCanvas(dtvMIDlet);
        }
        return instance;
    }

    /**
     * Only these defaults are set here. version, platform, language and the key codes keep their
     * Java defaults until they are assigned.
     */
    private MainCanvas(DtvMIDlet dtvMIDlet) {
        this.paymentPending = false;
        this.pin = "none";
        this.serverUrl = "http://server.example/";
        this.started = false;
        this.midlet = dtvMIDlet;
    }

    /**
     * Showing any other Displayable, such as the text editor, leaves onCanvas unchanged.
     */
    public final void showScreen(Displayable displayable) {
        if (displayable instanceof GameView) {
            this.onCanvas = true;
        }
        this.midlet.showScreen(displayable);
    }

    /**
     * Does not redraw. Only later clip, clear and repaint calls use the full height.
     */
    public final void hideStatus() {
        this.showingStatus = false;
    }

    public final void showStatus(String leftLabel, String rightLabel) {
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.showingStatus = true;
        this.drawStatusBar();
    }

    /**
     * Redraws and flushes only when the text changes. Passing null returns the strip to the clock.
     */
    public final void setStatusText(String text) {
        if (this.statusText == null || !this.statusText.equals(text)) {
            this.statusText = text;
            this.drawStatusBar();
            canvas.flushGraphics();
        }
    }

    /**
     * Keeps screen drawing off the status strip while it is shown.
     */
    public final void setClipToCanvas() {
        Graphics graphics = canvas.graphics;
        int height = this.showingStatus ? screenHeight - fontHeight : screenHeight;
        graphics.setClip(0, 0, screenWidth, height);
    }

    public final void clearCanvas() {
        Graphics graphics = canvas.graphics;
        int height = this.showingStatus ? screenHeight - fontHeight : screenHeight;
        graphics.setClip(0, 0, screenWidth, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, height);
    }

    /**
     * Used for the first launch. started is still false, so the new thread runs the one-time setup
     * in run.
     */
    public final void start() {
        this.running = true;
        (this.eventThread = new Thread(this)).start();
    }

    /**
     * This sets started, so run skips creating a new canvas and state manager. A thread still
     * running from before the pause carries on, so a new one starts only once it has ended.
     */
    public final void resume() {
        // running is set before the locked check so that the old thread, if it has not yet seen
        // running false, keeps looping and no second thread is started.
        this.running = true;
        this.started = true;
        if (this.onCanvas) {
            // Lets the current state refresh itself before events start flowing again.
            this.screenManager.current.onUpdate();
        }
        synchronized (this) {
            if (this.eventThread == null) {
                (this.eventThread = new Thread(this)).start();
            }
        }
    }

    /**
     * Clearing eventThread under the same lock that resume checks means resume either sees the old
     * thread still alive, which will then read running as true, or sees null and starts a new one.
     * It never starts a second thread or leaves none running.
     */
    private synchronized boolean keepRunning() {
        if (!this.running) {
            this.eventThread = null;
        }
        return this.running;
    }

    /**
     * The loop notices within at most idleTickMs, because processEvents never waits longer than
     * that.
     */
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
     * The caches are stored before the loop stops and the current state exits.
     */
    public final void stop() {
        MainCanvas.releaseImageCaches();
        this.running = false;
        this.screenManager.exitCurrent();
    }

    /**
     * Only on a clean exit are the menus flushed and record 7 of "general" reset. The debug store
     * is deleted only if that write succeeded. The MIDlet exits either way.
     */
    public final void exitApp(boolean cleanExit) {
        if (cleanExit) {
            MenuManager.flush();
            // -1 means the write failed, so the debug store is kept.
            if (MainCanvas.saveBoolean("general", 7, false) != -1) {
                DebugLog.deleteDebugStore();
            }
        }
        this.midlet.exit();
    }

    public final void setPinPair(String pin, String oldPin) {
        this.pin = pin;
        this.oldPin = oldPin;
    }

    public static void showAlert(String title, String text, Displayable nextDisplayable) {
        // The alert has only an "ok" button and returns to nextDisplayable.
        MessageBox messageBox = new MessageBox(title, text, null, "ok");
        messageBox.show(nextDisplayable);
    }

    public static boolean hasPointerEvents() {
        return canvas.hasPointerEvents();
    }

    /**
     * The one-time setup is skipped when the thread comes from resume.
     */
    public final void run() {
        boolean restart = false;
        // The one-time setup is skipped when the thread comes from resume.
        if (!this.started) {
            this.screenManager = new StatesManager();
            canvas = new GameView();
            this.showScreen(canvas);
            canvas.setFullScreenMode(true);
            try {
                // Gives the display time to apply full-screen mode before updateSize reads the
                // dimensions.
                Thread.sleep(300L);
            }
            catch (Exception exception) {
            }
            canvas.updateSize();
            screenWidth = canvas.width;
            screenHeight = canvas.height;
            DebugLog.printInfo("SIZE: " + screenWidth + "x" + screenHeight);
            // Screen and MessageBox get their sizes and links here, before the first state is
            // pushed.
            Screen.setDisplay(this);
            Screen.screenHeight = screenHeight;
            Screen.screenWidth = screenWidth;
            MessageBox.width = screenWidth;
            // Message boxes leave out the bottom strip.
            MessageBox.height = screenHeight - fontHeight;
            MessageBox.keys = this;
            MessageBox.display = Display.getDisplay(this.midlet);
            StatesManager.push(new InitAppState());
        }
        while (this.keepRunning()) {
            try {
                // After an exception, a fresh state stack is built on the existing canvas before
                // events are processed again.
                if (restart) {
                    this.screenManager = new StatesManager();
                    this.showScreen(canvas);
                    StatesManager.push(new InitAppState());
                    restart = false;
                }
                // processEvents returns only after running is cleared; the thread then ends
                // unless resume has set it again meanwhile.
                this.processEvents();
            }
            catch (Exception exception) {
                // A later pass of the loop rebuilds the state stack if the thread keeps running
                // after exitApp(false), which skips the clean-exit saves.
                restart = true;
                DebugLog.printInfo("unexpected exception: " + exception.toString() + ' ' + exception.getMessage());
                exception.printStackTrace();
                this.exitApp(false);
            }
        }
    }

    /**
     * Every request carries version, pin and platform. old_pin is added only while a PIN change is
     * pending.
     */
    public final HttpLoader createRequest(int loaderId, String url) {
        HttpLoader httpLoader = new HttpLoader(loaderId, url);
        httpLoader.setParam("version", this.version);
        httpLoader.setParam("pin", this.pin);
        if (this.oldPin != null) {
            httpLoader.setParam("old_pin", this.oldPin);
        }
        httpLoader.setParam("platform", this.platform);
        return httpLoader;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // On OK the typed text replaces the selected item. Any other command, such as Cancel,
        // just returns to the canvas.
        if (command.getCommandType() == Command.OK) {
            // showInputBox is the only place this listener is registered, always on a TextBox.
            TextBox textBox = (TextBox)displayable;
            String text = textBox.getString();
            // Replaces the text of the item that was selected when the editor opened.
            this.menu.setItemText(this.menu.selected, text);
        }
        this.showScreen(canvas);
        // Only the menu is repainted over the canvas, not the whole current screen.
        this.menu.paint(canvas.graphics);
        canvas.flushGraphics();
    }

    public final void drawStatusBar() {
        Graphics graphics = canvas.graphics;
        this.drawSoftKeys(graphics, this.leftLabel, this.rightLabel);
        // The strip is the last fontHeight rows of the screen.
        int y = screenHeight - fontHeight;
        graphics.setFont(plainFont);
        // The text is centred in the strip that drawSoftKeys just cleared, and the clip stays on
        // that strip.
        graphics.drawString(this.statusText == null ? MainCanvas.currentTime() : this.statusText, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The strip is split into thirds, with the labels centred at one sixth and five sixths of the
     * width. At width 240 the left box starts at x 0 and the right box at x 160, each 79 pixels
     * wide, matching the areas softKeyAt reports.
     */
    public final void drawSoftKeys(Graphics graphics, String leftText, String rightText) {
        int y = screenHeight - fontHeight;
        graphics.setClip(0, y, screenWidth, fontHeight);
        graphics.setColor(0);
        graphics.fillRect(0, y, screenWidth, fontHeight);
        graphics.setFont(boldFont);
        if (leftText != null) {
            int centerX = screenWidth / 6;
            graphics.setColor(9218482);
            graphics.drawRoundRect(0, y, screenWidth / 3 - 1, fontHeight - 1, 10, 10);
            graphics.setColor(14606046);
            graphics.drawString(leftText, centerX, y, Graphics.HCENTER | Graphics.TOP);
        }
        if (rightText != null) {
            int centerX = screenWidth - screenWidth / 6;
            graphics.setColor(9218482);
            graphics.drawRoundRect(screenWidth - screenWidth / 3, y, screenWidth / 3 - 1, fontHeight - 1, 10, 10);
            graphics.setColor(14606046);
            graphics.drawString(rightText, centerX, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Order matters: the screen first, then the menu over it, then the status strip over both,
     * then a single flush.
     */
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

    /**
     * Read both with and without the lock. An event added during the unlocked check is picked up
     * on the next round.
     */
    private static boolean isQueueEmpty() {
        if (queueHead == queueTail) {
            return true;
        }
        return false;
    }

    /**
     * The caller must make sure the queue is not empty. The head wraps from 31 to 0 through & 31.
     */
    private static TaskCommand popEvent() {
        synchronized (instance) {
            TaskCommand taskCommand = eventQueue[queueHead++];
            queueHead &= 31;
            return taskCommand;
        }
    }

    public static void pushPointerEvent(TaskCommand taskCommand) {
        synchronized (instance) {
            int lastSlot;
            DebugLog.check(taskCommand.type == 19 || taskCommand.type == 20, "pushPointerPressedEvent: event must be PointerPressedEvent or PointerDraggedEvent");
            // a pending event of the same kind at the tail is replaced instead of queued again
            if (!MainCanvas.isQueueEmpty() && eventQueue[lastSlot = queueTail + 32 - 1 & 31].type == taskCommand.type) {
                eventQueue[lastSlot] = taskCommand;
            } else {
                MainCanvas.enqueueEvent(taskCommand);
            }
        }
    }

    public static void enqueueEvent(TaskCommand taskCommand) {
        synchronized (instance) {
            if (MainCanvas.isQueueEmpty()) {
                // Notifying only when the queue was empty is enough, because the loop waits only
                // then. Notifying before the insert is harmless, since the lock is held until the
                // method returns.
                instance.notify();
            }
            eventQueue[queueTail++] = taskCommand;
            queueTail &= 31;
            // Filling the last free slot would make head equal tail, which reads as empty. That is
            // why at most 31 events may be pending.
            DebugLog.checkOrExit(queueHead != queueTail, "Queue is full");
        }
    }

    /**
     * The wait releases the instance lock, so other threads can enqueue while the loop sleeps.
     */
    private void processEvents() {
        while (this.running) {
            synchronized (instance) {
                // The wait is bounded to idleTickMs. When no event arrives in that time, the loop
                // still runs once and dispatches the idle command, whose id is those idleTickMs:
                // screens add it to their timers as the milliseconds that passed.
                if (MainCanvas.isQueueEmpty()) {
                    try {
                        this.wait(idleTickMs);
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
            }
            // Runs queued state-manager changes before this round's events are dispatched.
            this.screenManager.applyPending();
            if (MainCanvas.isQueueEmpty()) {
                this.dispatchEvent(TaskCommand.createTimer(idleTickMs));
                ++this.tickCount;
                continue;
            }
            // Drains everything pending, including events added while earlier ones are being
            // dispatched.
            while (!MainCanvas.isQueueEmpty()) {
                TaskCommand taskCommand = MainCanvas.popEvent();
                this.dispatchEvent(taskCommand);
            }
        }
    }

    private void dispatchEvent(TaskCommand taskCommand) {
        // A type-1 event on an even tickCount redraws the strip while it shows the clock.
        if (taskCommand.type == 1 && this.showingStatus && this.tickCount % 2 == 0 && this.statusText == null) {
            this.drawStatusBar();
        }
        // A pending old PIN is dropped on a type-17 event or on any payment-required reply.
        if (this.oldPin != null) {
            if (taskCommand.type == 17) {
                this.clearOldPin();
            } else if (taskCommand.type == 4 && taskCommand.packet.errorCode == HttpConnection.HTTP_PAYMENT_REQUIRED) {
                this.clearOldPin();
            }
        }
        // A type-17 event also ends a pending payment and empties record 24 of "general".
        if (taskCommand.type == 17 && this.paymentPending) {
            this.paymentPending = false;
            MainCanvas.saveString("general", 24, "");
        }
        // Type-4 events carry an HttpLoader in packet. Its errorCode picks the branch below.
        if (taskCommand.type == 4) {
            HttpLoader httpLoader = taskCommand.packet;
            int errorCode = httpLoader.errorCode;
            if (errorCode == HttpConnection.HTTP_FORBIDDEN) {
                MainCanvas.showAlert("Ошибка", "Доступ запрещен", null);
            } else if (errorCode == HttpConnection.HTTP_PAYMENT_REQUIRED) {
                DebugLog.printInfo("payment is required");
                boolean showPayment = true;
                if (this.paymentPending) {
                    MessageBox messageBox = new MessageBox("Оплата", "СМС с оплатой была уже отправлена, но платеж пока не подтвержден. Хотите послать СМС еще раз?", "да", "нет");
                    messageBox.show(null);
                    // Without a pending payment, showPayment stays true and the page is shown at
                    // once.
                    showPayment = messageBox.okPressed;
                }
                if (showPayment) {
                    // The reply body is parsed as a page and pushed over the current state. The
                    // return skips handleEvent, so the requesting state never sees this reply.
                    DtvPageState dtvPageState = new DtvPageState(this.screenManager.current);
                    dtvPageState.parsePage(taskCommand.packet.data);
                    httpLoader.copy();
                    StatesManager.push(dtvPageState);
                    return;
                }
            } else if (errorCode == 351 || errorCode == 300) {
                DebugLog.printInfo("client must update PIN");
                if (this.oldPin == null) {
                    try {
                        String newPin = MainCanvas.utf8BytesToString(httpLoader.data);
                        this.savePin(this.pin, newPin);
                        HttpLoader retry = httpLoader.copy();
                        retry.setParam("pin", this.pin);
                        retry.setParam("old_pin", this.oldPin);
                        retry.start();
                        return;
                    }
                    catch (Exception exception) {
                        // Also reached when the body cannot be decoded: savePin then passes a null
                        // PIN to saveString, whose UTF-8 encoding throws.
                        DebugLog.printInfo("new PIN is null");
                    }
                } else {
                    DebugLog.printInfo("cann't activate new PIN");
                }
            }
        } else if (this.onCanvas && this.menu != null) {
            int selected;
            // Type 2 is a key event whose number holds the key code.
            if (taskCommand.type == 2) {
                int keyCode = taskCommand.number;
                // UP and DOWN move the menu selection. The event is consumed here and never
                // reaches the state manager.
                if (keyCode == this.keyUp) {
                    if (this.menu != null && this.menu.movePrevious(false)) {
                        this.menu.paint(canvas.graphics);
                        canvas.flushGraphics();
                    }
                    return;
                }
                if (keyCode == this.keyDown) {
                    if (this.menu.moveNext(false)) {
                        this.menu.paint(canvas.graphics);
                        canvas.flushGraphics();
                    }
                    return;
                }
                // On a button item, the fire key or a digit key '0' to '9' opens the text editor.
                if (keyCode == this.keyFire || keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    if (this.menu == null) {
                        return;
                    }
                    if ((selected = this.menu.selected) != -1 && this.menu.getItemType(selected) == ListMenu.TYPE_BUTTON) {
                        this.showInputBox(this.menu.getItemText(selected));
                        this.menu.selectItem(selected);
                        return;
                    }
                } else if (keyCode == this.keyLeft ? this.menu.scrollUp() : keyCode == this.keyRight && this.menu.scrollDown()) {
                    this.menu.paint(canvas.graphics);
                    canvas.flushGraphics();
                }
            } else if (taskCommand.type == 11) {
                int keyCode = taskCommand.number;
                if (keyCode == this.keyUp) {
                    if (this.menu != null && this.menu.movePrevious(true)) {
                        this.menu.paint(canvas.graphics);
                        canvas.flushGraphics();
                    }
                    return;
                }
                if (keyCode == this.keyDown && this.menu.moveNext(true)) {
                    this.menu.paint(canvas.graphics);
                    canvas.flushGraphics();
                }
                return;
            } else if (taskCommand.type == 19) {
                // Values 2, 3 and 4 are the above-thumb, on-thumb and below-thumb zones, as
                // numbered by scrollBarZoneAt. 0 turns the press into a key event with code -7, which
                // isHashKey accepts. Other values below 1000 pass through unchanged.
                int hit = this.menu.getItemAt(taskCommand.number, taskCommand.index);
                switch (hit) {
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
                        this.lastDragY = taskCommand.index;
                        return;
                    }
                    default: {
                        // values from 1000 up address a menu item
                        if (hit >= 1000) {
                            int itemIndex = hit - 1000;
                            this.menu.selectItem(itemIndex);
                            if (this.menu.getItemType(itemIndex) == ListMenu.TYPE_BUTTON) {
                                this.showInputBox(this.menu.getItemText(itemIndex));
                                this.menu.selectItem(itemIndex);
                                return;
                            }
                            // A tap on an ordinary item is handled as pressing the fire key on it.
                            taskCommand = TaskCommand.createKeyPressed(canvas.getKeyCode(Canvas.FIRE));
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
                        if (this.menu.scrollByFraction(taskCommand.index - this.lastDragY)) {
                            this.menu.paint(canvas.graphics);
                            canvas.flushGraphics();
                        }
                        this.lastDragY = taskCommand.index;
                        return;
                    }
                }
            } else if (taskCommand.type == 1 && (selected = this.menu.selected) != -1 && this.menu.getItemType(selected) == ListMenu.TYPE_BUTTON) {
                this.menu.paint(canvas.graphics);
                canvas.flushGraphics();
            }
        }
        // Pending state changes from this event are applied before the next event is dispatched.
        this.screenManager.handleEvent(taskCommand);
        this.screenManager.applyPending();
    }

    /**
     * Opens the text editor with up to 256 characters of any kind. commandAction handles OK and
     * Cancel.
     */
    private void showInputBox(String text) {
        TextBox textBox = new TextBox("Ввод", text, 256, TextField.ANY);
        textBox.setCommandListener(this);
        textBox.addCommand(new Command("OK", Command.OK, 0));
        textBox.addCommand(new Command("Отмена", Command.CANCEL, 0));
        this.showScreen(textBox);
    }

    private static String currentTime() {
        Calendar calendar = Calendar.getInstance();
        // Only the minutes are zero-padded, so 9:05 shows as "9:05".
        String minutes = Integer.toString(calendar.get(Calendar.MINUTE));
        if (calendar.get(Calendar.MINUTE) < 10) {
            minutes = '0' + minutes;
        }
        return Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)) + ':' + minutes;
    }

    /**
     * The new PIN goes to record 3 and the current one to record 23. pin becomes the new value
     * and oldPin the previous one.
     */
    private void savePin(String currentPin, String newPin) {
        DebugLog.printInfo("");
        MainCanvas.saveString("general", 3, newPin);
        MainCanvas.saveString("general", 23, currentPin);
        this.pin = newPin;
        this.oldPin = currentPin;
    }

    /**
     * An empty record 23 stands for "no old PIN".
     */
    private void clearOldPin() {
        MainCanvas.saveString("general", 23, "");
        this.oldPin = null;
    }
}
