/*
 * Base class for screens: each holds the shared MainCanvas, the static screen size, a parent
 * screen and the canvas's StatesManager. The constructor copies screenManager from the static
 * display, so setDisplay must run before any Screen is built. The callbacks for keys, pointer,
 * timer, network results, Bluetooth, downloads and location are empty or return fixed values, and
 * subclasses replace the ones they need. onPointerPressed turns the two soft keys into handleKey
 * calls, and buildMenu builds the standard ListMenu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen
{
    public final StatesManager screenManager;
    public static int screenWidth;
    public Screen parent;
    public static int screenHeight;
    public static MainCanvas display;
    
    public static MainCanvas getDisplay() {
        return Screen.display;
    }
    
    public static void setDisplay(final MainCanvas display) {
        Screen.display = display;
    }
    
    public Screen(final Screen parent) {
        // Reading display.screenManager throws NullPointerException if setDisplay hasn't been
        // called.
        this.screenManager = Screen.display.screenManager;
        this.parent = parent;
    }
    
    public void onShow() {
    }
    
    public void onHide() {
    }
    
    public void onUpdate() {
    }
    
    public void paint(final Graphics graphics) {
    }
    
    public boolean onTimer(final int elapsedMs) {
        return true;
    }
    
    public static boolean isSupported() {
        return true;
    }
    
    public boolean handleKey(final int keyCode) {
        return true;
    }
    
    public boolean onServerError(final HttpLoader loader, final int errorCode, final String message) {
        return true;
    }
    
    public static boolean isFocusable() {
        return true;
    }
    
    public static boolean isClosable() {
        return true;
    }
    
    public boolean onKeyRepeated(final int keyCode) {
        return true;
    }
    
    public static boolean isModal() {
        return false;
    }
    
    public boolean onNetError(final HttpLoader loader, final int errorCode, final String message) {
        return false;
    }
    
    public boolean onResult(final HttpLoader httpLoader) {
        return false;
    }
    
    /**
     * Soft key 0 is sent to handleKey as -7 and soft key 1 as -6, and either press returns true;
     * any other result from softKeyAt returns false.
     */
    public boolean onPointerPressed(final int x, final int y) {
        switch (MainCanvas.softKeyAt(x, y)) {
            case 0: {
                this.handleKey(-7);
                return true;
            }
            case 1: {
                this.handleKey(-6);
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    public boolean onPointerReleased() {
        return false;
    }
    
    public boolean onPointerDragged(final int x, final int y) {
        return false;
    }
    
    public void onBtDeviceDiscovered(final int deviceIndex) {
    }
    
    public void onBtInquiryCompleted() {
    }
    
    public void onBtServiceSearchCompleted() {
    }
    
    public void onDownloadImage() {
    }
    
    public void onLocation(final String latitude, final String longitude) {
    }
    
    /**
     * Each string becomes a selectable text block with back colour 0x808080, which makes layout
     * centre it. The height is set before layout because layout reads it; the menu is then placed
     * so its bottom ends fontHeight above the screen bottom: screenHeight 320, fontHeight 20 and
     * height 280 give y 20.
     */
    public static ListMenu buildMenu(final String[] items) {
        final ListMenu menuObj = new ListMenu();
        for (int i = 0; i < items.length; ++i)
        {
            final int item = menuObj.addTextBlock();
            menuObj.setItemText(item, items[i]);
            menuObj.setItemSelectable(item, true);
            menuObj.setItemBackColor(item, 0x808080);
        }
        menuObj.setTitle("Меню");
        menuObj.height = Screen.display.getCanvasHeight();
        menuObj.setWidth(Screen.screenWidth);
        menuObj.backColor = 0x5F310F;
        menuObj.textColor = 0;
        menuObj.layout();
        menuObj.setPosition(0, MainCanvas.screenHeight-MainCanvas.fontHeight - menuObj.height);
        return menuObj;
    }
}
