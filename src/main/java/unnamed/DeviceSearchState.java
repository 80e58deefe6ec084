/*
 * Lets the user choose a position source and then gets a position from it. The type list (state
 * 104) leads to the internal provider, or, for an external device, to a saved connection URL or a
 * Bluetooth search. BtHandler callbacks drive the search: discovered devices are counted, inquiry
 * completion sizes the result arrays, and each finished service search records a matching URL and
 * starts the next device, until the found list (state 103) is shown. chooseLocation reads the
 * saved type and URL, queries a LocationHandler and sends a TaskCommand through the event queue
 * after pushing the parent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Chooses how the position is obtained: an external Bluetooth device (type 1 in "general" slot 26,
 * its connection URL in slot 27) or the internal provider (type 2). A Bluetooth search runs
 * device discovery, then one service search per discovered device.
 */
public final class DeviceSearchState extends Screen {
    // 101 discovery, 102 service search, 103 found devices, 104 device type, 105 locating
    private int state;
    /**
     * Bluetooth helper, created anew by each startDiscovery; later also used to look up the names
     * of the found devices.
     */
    private BtHandler scanner;
    /**
     * Index of the device whose service search is running; it runs from 0 up to scanCount.
     */
    private int scanIndex;
    /**
     * Number of devices reported during the current inquiry; startDiscovery resets it to 0, and it
     * becomes the length of both found arrays.
     */
    private int scanCount;
    /**
     * Parallel arrays: entry i holds the device index and the connection URL of the i-th device
     * that offered a matching service; only the first foundCount entries are filled.
     */
    private int[] foundIndices;
    private String[] foundUrls;
    private int foundCount;
    private ListMenu menu;
    /**
     * Set when the user cancels a search so that callbacks arriving afterwards change nothing;
     * cleared when a new discovery or service scan starts.
     */
    private boolean scanDone;

    public DeviceSearchState(Screen parent) {
        super(parent);
    }

    /**
     * Each time the screen is shown it starts again at the device type list, whatever search state
     * it was left in.
     */
    public final void onShow() {
        showDeviceTypes();
    }

    public final void onHide() {
    }

    /**
     * Only counts devices; the scanner keeps their details, and they are addressed later by this
     * running index.
     */
    public final void onBtDeviceDiscovered(int deviceIndex) {
        scanCount++;
    }

    /**
     * An inquiry that was cancelled but still completes is ignored here and starts no service
     * searches.
     */
    public final void onBtInquiryCompleted() {
        if (!scanDone) {
            initScan();
        }
    }

    /**
     * Runs once per device, in index order. At most one service per device is kept (the first
     * whose connection URL contains "btsp"), so foundCount never exceeds scanCount, the array
     * length.
     */
    public final void onBtServiceSearchCompleted() {
        if (!scanDone) {
            Vector devices = scanner.getDevices();
            for (int i = 0; i < devices.size(); i++) {
                String url = (String) devices.elementAt(i);
                if (url.indexOf("btsp") != -1) {
                    foundUrls[foundCount] = url;
                    foundIndices[foundCount++] = scanIndex;
                    break;
                }
            }
            // Example: with 3 devices, the completions for indices 0 and 1 start searches on 1 and
            // 2, and the third completion shows the list.
            if (++scanIndex >= scanCount) {
                showFoundDevices();
            } else {
                scanner.connect(scanIndex);
            }
        }
    }

    /**
     * Every key is consumed, with true returned in each state; the hash key acts as cancel or
     * back.
     */
    public final boolean handleKey(int keyCode) {
        switch (state) {
            case 101:
                // Cancelling discovery: the flag keeps onBtInquiryCompleted from moving on, and
                // the scanner is stopped before the type list comes back.
                if (MainCanvas.isHashKey(keyCode)) {
                    scanDone = true;
                    scanner.stop();
                    showDeviceTypes();
                }
                return true;
            case 102:
                // Cancelling the service search disconnects the current device; the flag makes
                // later completions do nothing.
                if (MainCanvas.isHashKey(keyCode)) {
                    scanDone = true;
                    scanner.disconnect();
                    showDeviceTypes();
                }
                return true;
            case 103:
                // Back from the found list returns to the type choice; the found arrays are
                // rebuilt by the next scan.
                if (MainCanvas.isHashKey(keyCode)) {
                    showDeviceTypes();
                } else {
                    // Menu items were added in the same order as foundUrls, so the menu index
                    // picks the matching entry. The stored value is the connection URL, not the
                    // device name shown in the list.
                    int selected = menu.selected;
                    // A selection of -1 is ignored, so nothing is saved in that case.
                    if (selected != -1) {
                        MainCanvas.saveString("general", 27, foundUrls[selected]);
                        chooseLocation();
                    }
                }
                return true;
            case 104:
                if (MainCanvas.isHashKey(keyCode)) {
                    StatesManager.push(parent);
                } else if (keyCode == display.keyFire) {
                    // Switches on the item values 10 and 20 set in showDeviceTypes; any other
                    // value does nothing.
                    switch (menu.getItemValue(menu.selected)) {
                        case 10:
                            // Without Bluetooth support an alert is shown and the type is not
                            // saved.
                            if (!BtHandler.isBluetoothAvailable()) {
                                MainCanvas.showAlert("Ошибка", "Блютус устройства не поддерживаются", null);
                                return true;
                            }
                            MainCanvas.saveInt("general", 26, 1);
                            // Type 1 is saved before the URL check, so chooseLocation later reads
                            // it from slot 26.
                            String savedUrl = MainCanvas.loadString("general", 27);
                            if (savedUrl == null || savedUrl.equals("")) {
                                startDiscovery();
                            } else {
                                MessageBox dialog = new MessageBox("Устройство", "Подключиться к сохраненному устройству или искать новые?", "сохраненное", "новые");
                                dialog.show(null);
                                // The first button reuses the URL already in slot 27; the second
                                // starts a new search whose selection may overwrite it.
                                if (dialog.okPressed) {
                                    chooseLocation();
                                } else {
                                    startDiscovery();
                                }
                            }
                            return true;
                        case 20:
                            // The internal type is saved only when provider type 2 is supported.
                            if (!LocationHandler.isSupported(2)) {
                                MainCanvas.showAlert("Ошибка", "Не поддерживается", null);
                                return true;
                            }
                            MainCanvas.saveInt("general", 26, 2);
                            chooseLocation();
                            return true;
                    }
                    return true;
                }
                return true;
            default:
                return true;
        }
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 101:
                display.clearCanvas();
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(0x8CA9B2);
                // The text's top edge sits at mid height. States 102 to 104 draw nothing here.
                g.drawString("поиск устройств", screenWidth >> 1, display.getCanvasHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                return;
            case 105:
                display.clearCanvas();
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(0x8CA9B2);
                g.drawString("определение координат", screenWidth >> 1, display.getCanvasHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                return;
        }
    }


    /**
     * Starts a new Bluetooth search with a new scanner, a zeroed device count and a cleared cancel
     * flag; the status bar label is answered by the hash key in state 101.
     */
    private void startDiscovery() {
        clearMenu();
        state = 101;
        scanDone = false;
        scanCount = 0;
        scanner = BtHandler.createHandler();
        scanner.init();
        display.showStatus(null, "стоп");
        display.repaint();
        DebugLog.printInfo("k3");
    }

    /**
     * Sizes the result arrays to the number of discovered devices, then searches services one
     * device at a time from index 0; with no devices it goes straight to an empty found list.
     */
    private void initScan() {
        clearMenu();
        state = 102;
        scanDone = false;
        foundIndices = new int[scanCount];
        foundUrls = new String[scanCount];
        foundCount = 0;
        DebugLog.printInfo("k4");
        if (scanCount == 0) {
            showFoundDevices();
        } else {
            scanIndex = 0;
            scanner.connect(0);
        }
    }

    /**
     * Builds the list from the first foundCount entries, each named by its device index, so list
     * order matches foundUrls, as the selection in handleKey requires.
     */
    private void showFoundDevices() {
        clearMenu();
        state = 103;
        menu = new ListMenu();
        menu.setTitle("Найденные устройства");
        display.showStatus(null, "назад");
        menu.setWidth(MainCanvas.screenWidth);
        menu.height = display.getCanvasHeight();
        for (int i = 0; i < foundCount; i++) {
            int item = menu.addTextBlock();
            menu.setItemText(item, scanner.getDeviceName(foundIndices[i]));
            menu.setItemSelectable(item, true);
        }
        display.menu = menu;
        display.repaint();
    }

    /**
     * Each item carries a value (10 external, 20 internal) that handleKey switches on, independent
     * of the shown text.
     */
    private void showDeviceTypes() {
        clearMenu();
        state = 104;
        menu = new ListMenu();
        menu.setTitle("Тип устройства");
        display.showStatus(null, "назад");
        menu.setWidth(MainCanvas.screenWidth);
        menu.height = display.getCanvasHeight();
        int item = menu.addTextBlock();
        menu.setItemText(item, "внешний");
        menu.setItemSelectable(item, true);
        menu.setItemValue(item, 10);
        item = menu.addTextBlock();
        menu.setItemText(item, "внутренний");
        menu.setItemSelectable(item, true);
        menu.setItemValue(item, 20);
        display.menu = menu;
        display.repaint();
    }

    /**
     * Resolves a position from the type saved in slot 26: -1 returns to the type list, type 1
     * without a saved URL restarts discovery, and any other type goes on to the provider.
     */
    private void chooseLocation() {
        clearMenu();
        // State 105 is set before the provider is asked, so paint shows the locating text.
        state = 105;
        display.showStatus(null, null);
        display.repaint();
        int providerType = MainCanvas.loadInt("general", 26);
        String deviceUrl = null;
        switch (providerType) {
            case -1:
                showDeviceTypes();
                return;
            case 1:
                deviceUrl = MainCanvas.loadString("general", 27);
                if (deviceUrl == null || deviceUrl.equals("")) {
                    startDiscovery();
                    return;
                }
                break;
        }
        // On success the task carries the provider's latitude and longitude back to the parent. A
        // failed Bluetooth provider restarts discovery; a failed internal one returns to the
        // parent with a close task.
        LocationHandler provider = LocationHandler.createHandler(providerType);
        // Only the Bluetooth provider is given the connection URL.
        if (providerType == 1) {
            provider.setUrl(deviceUrl);
        }
        TaskCommand task;
        // The parent is pushed before the task is queued, both on success and when the internal
        // provider fails.
        if (provider.isReady()) {
            StatesManager.push(parent);
            task = TaskCommand.createLocation(provider.latitude, provider.longitude);
        } else {
            MainCanvas.showAlert("Ошибка", "не удалось определить местоположение", null);
            if (providerType == 1) {
                startDiscovery();
                return;
            } else {
                StatesManager.push(parent);
                task = TaskCommand.createLocationFailed();
            }
        }
        MainCanvas.enqueueEvent(task);
    }

    /**
     * Drops the current list from the display when leaving state 103 or 104; from 101 or any other
     * state nothing is cleared.
     */
    private void clearMenu() {
        switch (state) {
            case 101:
                return;
            case 103:
            case 104:
                display.menu = null;
                menu = null;
                return;
        }
    }
}
