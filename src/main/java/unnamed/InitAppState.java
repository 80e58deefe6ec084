/*
 * Runs the first screen of the MIDlet: it draws a splash with the version, reads MIDlet
 * properties, then opens the "general" record store and either upgrades it in place, rebuilds it
 * when its format number or contents are wrong, or creates it after deleting every other store.
 * After loadSettings copies the pin, server address and payment flag into Screen.display, the
 * stored menu version picks the next step: registration, an update check when the last saved check
 * time is over six hours old, or a request for page "555". Each request's outcome comes back
 * through onResult, onNetError or onServerError, which dispatch on substate, so substate is set
 * before start() is called. Parsed pages are pushed to StatesManager as DtvPageState screens.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Инициализация приложения: проверка хранилища настроек, регистрация
 * и загрузка главной страницы.
 */
public final class InitAppState extends Screen implements NetListener {

    /** Состояние: показ меню заставки */
    private static final int SUBSTATE_SPLASH_MENU = 100;

    /** Состояние: проверка обновления */
    private static final int SUBSTATE_LOADING_UPDATE = 103;

    /** Состояние: регистрация */
    private static final int SUBSTATE_PAGE = 101;

    /** Состояние: главное меню */
    private static final int SUBSTATE_MAIN_MENU = 102;

    /** Состояние */
    private int substate;

    /** Текущий запрос на сервер */
    private HttpLoader request;

    /** Прочитанная страница */
    private DtvPageState pageData;

    /** Меню начального экрана */
    private ListMenu splashView;

    /**
     * Passes null to Screen; all work starts in onShow, not here.
     */
    public InitAppState() {
        super(null);
    }

    /**
     * Вход и инициализация
     */
    public final void onShow() {
        // A missing error image is only logged, and the splash and store checks still run.
        try {
            Screen.display.statusImage = Image.createImage("/error.png");
        } catch (Exception e) {
            DebugLog.fatalError("cann't load error image");
        }

        // подготовка холста
        GameView canvas = MainCanvas.canvas;
        Graphics g = canvas.graphics;
        canvas.applyClip();

        // свойства мидлета
        {
            // getAppProperty returns null for an attribute absent from the descriptor or manifest,
            // which is why language and platform get fixed fallbacks below.
            MIDlet midlet = Screen.display.midlet;
            Screen.display.version = midlet.getAppProperty("MIDlet-Version");
            Screen.display.platform = System.getProperty("microedition.platform");
            Screen.display.language = midlet.getAppProperty("Partner-Info");
            if (Screen.display.language == null) {
                Screen.display.language = "videocity";
            }
            if (Screen.display.platform == null) {
                Screen.display.platform = "iuh";
            }

            // These key codes are fixed here rather than queried from the canvas.
            Screen.display.keyFire = -5;
            Screen.display.keyLeft = -3;
            Screen.display.keyRight = -4;
            Screen.display.keyUp = -1;
            Screen.display.keyDown = -2;
        }

        // заставка
        {
            g.setColor(0x000000);
            // The fill uses screenWidth by screenHeight, and the same pair gives the centre point for
            // the image and the version text.
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            try {
                // The splash variant is chosen by width: a 176-pixel-wide screen gets
                // splash_170.png, a 128-pixel one gets splash_128.png. A failed load leaves the
                // black fill and the version text only.
                g.drawImage(Image.createImage((Screen.screenWidth >= 176)
                        ? "/splash_170.png" : "/splash_128.png"),
                        Screen.screenWidth >> 1,Screen.screenHeight >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
            }

            g.setColor(0xc0c0c0);
            // The version text sits two font heights above the bottom edge, horizontally centred.
            g.drawString("v." + Screen.display.version,
                    Screen.screenWidth >> 1, Screen.screenHeight
                            - g.getFont().getHeight() * 2,
                    Graphics.HCENTER | Graphics.TOP);

            // Flushed at once, so the splash is visible while the slower record store work below
            // runs.
            canvas.flushGraphics();
        }

        // проверка хранилища настроек
        RecordStore rs = null;
        try {
            // Opening with createIfNecessary false throws when the store does not exist, which
            // sends control to the outer catch that wipes old stores and builds a new one.
            rs = RecordStore.openRecordStore("general", false);
            try {
                // формат хранилища соответствует текущей версии мидлета?
                int version = MainCanvas.loadInt(rs, 1);
                // Record 1 holds the store format number; any value other than 2 means the layout
                // is not the one createGeneralStore writes, so the store is rebuilt rather than
                // migrated.
                if (version != 2) {
                    DebugLog.printInfo("InitAppState.enter(): general store is obsolete: "
                            + "current - " + version + ", midlet store - "
                            + 2);

                    // устаревший формат
                    rs.closeRecordStore();
                    // The store is closed first because deleteRecordStore fails on a store that is
                    // still open.
                    deleteGeneralStore();
                    createGeneralStore();
                } else {
                    // обновление хранилища от предыдущих версий
                    String oldVersion = MainCanvas.loadString(
                            rs,
                            2);

                    // 3.00/3.01/3.0.1 -> 3.02
                    if (oldVersion.equals("3.00") || oldVersion.equals("3.01")
                            || oldVersion.equals("3.0.1")) {
                        // The upgrade steps chain: each one rewrites oldVersion, so a store at
                        // "3.00" passes through this step, then the 3.02 step, then the 3.03 step
                        // in one launch.
                        DebugLog.printInfo("update general store from " + oldVersion);

                        String oldPin = MainCanvas.loadString(rs,
                                18);

                        // Record 18 held the pin in the old layout; after this step record 3 holds
                        // the pin and record 23 its salt, the two records loadSettings reads.
                        String oldPinSalt = MainCanvas.loadString(rs,
                                3);

                        // With no old pin the salt is cleared and record 3 is left as it was.
                        if (oldPin.equals("")) {
                            MainCanvas.saveString(rs,
                                    23, "");
                        } else {
                            MainCanvas.saveString(rs,
                                    23,
                                    oldPinSalt);
                            MainCanvas.saveString(rs,
                                    3, oldPin);
                        }

                        oldVersion = "3.02";
                        MainCanvas.saveString(rs,
                                2,
                                oldVersion);
                    }

                    // 3.02 -> 3.03
                    if (oldVersion.equals("3.02")) {
                        // Adds the empty record 24 that loadSettings reads as the payment flag;
                        // empty means nothing is pending.
                        MainCanvas.saveString(rs,
                                24,
                                "");

                        oldVersion = "3.03";
                        MainCanvas.saveString(rs,
                                2,
                                oldVersion);
                    }

                    // 3.03 -> 3.04
                    if (oldVersion.equals("3.03")) {
                        // Records 25, 26 and 27 get the same values createGeneralStore gives a new
                        // store.
                        MainCanvas.saveString(rs,
                                25,
                                "/");

                        MainCanvas.saveInt(rs,
                                26,
                                -1);

                        MainCanvas.saveString(rs,
                                27,
                                "");

                        MainCanvas.saveString(rs,
                                2,
                                "3.04");
                    }

                    // записать текущую версию мидлета
                    MainCanvas.saveString(rs, 2,
                            Screen.display.version);

                    // Reached only after every step succeeded; an exception in any read or write
                    // goes to the catch below and the whole store is rebuilt.
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                DebugLog.printInfo("InitAppState.enter(): general store is corrupted - "
                        + e.toString());
                // A store that fails to read is treated like an obsolete one: closed, deleted and
                // created again with defaults.
                rs.closeRecordStore();
                deleteGeneralStore();
                createGeneralStore();
            }
        } catch (Exception e) {
            // хранилища нет - удалить все старые хранилища
            DebugLog.printInfo("InitAppState.enter(): general store don't exist");
            // listRecordStores returns null when the suite owns no stores, hence the check. Each
            // store is deleted in its own try, so one failure does not stop the others.
            String[] oldStores = RecordStore.listRecordStores();
            if (oldStores != null) {
                for (int i = 0; i < oldStores.length; i++) {
                    try {
                        RecordStore.deleteRecordStore(oldStores[i]);
                        DebugLog.printInfo("InitAppState.enter(): old store has been deleted: "
                                + oldStores[i]);
                    } catch (Exception oldE) {
                        DebugLog.printInfo("InitAppState.enter(): cann't delete old store "
                                + oldStores[i]);
                    }
                }
            }
            // createGeneralStore runs only after the old stores are gone.
            createGeneralStore();
        }

        // Record 7 is set to true on every launch, whichever branch above ran.
        MainCanvas.saveBoolean("general",
                7, true);

        loadSettings();
        // Record 8 chooses the path: 1 or 2 leads to registration, any other value to the update
        // check or the main page.
        byte mainMenuVersion = MainCanvas.loadByte("general",
                8);
        if (mainMenuVersion == 1
                || mainMenuVersion == 2) {
            // завершить инициализацию меню
            MenuManager.initMenus();

            // подготовить кэш картинок встроенного меню
            if (!ImageCache.isUpToDate("dtvimage",
                    2)) {
                // Each image cache is rebuilt only when its stored version differs from the one
                // given here: 2 for "dtvimage", 1 for "interfaceimage".
                ImageCache.create("dtvimage",
                        2, 50, 500 * 1000);
            }
            // кэш картинок локальных меню
            if (!ImageCache.isUpToDate("interfaceimage",
                    1)) {
                ImageCache.create("interfaceimage",
                        1, 50, 100 * 1000);
            }

            // регистрация
            startRegistration();
        } else {
            // время последнего обновления
            long currentTime = Calendar.getInstance().getTime().getTime();
            // If record 21 is missing or not a number, lastTime stays equal to now and no update
            // is requested on this launch.
            long lastTime = currentTime;
            try {
                lastTime = Long.parseLong(MainCanvas.loadString("general",
                        21));
            } catch (Exception e) {
            }

            // The threshold is 21,600,000 ms, six hours; a value saved seven hours ago triggers
            // startUpdate, one saved an hour ago goes straight to the page request.
            if (lastTime + 1000L * 60 * 60 * 6 < currentTime) {
                // более 6 часов без обновления
                startUpdate();
            } else {
                startDtvPage();
            }
        }
    }

    /**
     * Обработка нажатия кнопки
     * @param keyCode код
     * @return true если событие обработано
     */
    public final boolean handleKey(int keyCode) {
        // The hash key quits the app from any substate except the splash menu, after restarting
        // the current request. Every key is reported as handled, so none reach other handlers.
        if (substate != SUBSTATE_SPLASH_MENU && MainCanvas.isHashKey(keyCode)) {
            request.restart();
            Screen.display.exitApp(true);
        }
        return true;
    }

    /**
     * Обработчик получения ответа на запрос данных
     * @param hl загрузчик данных
     * @return всегда true
     */
    public final boolean onResult(HttpLoader hl) {
        // Branches on which request was started, since all of them report here through the same
        // loader callback.
        switch (substate) {
            case SUBSTATE_PAGE: {
                // The registration reply is parsed into a page built with the extra true flag and
                // shown as the next screen.
                DtvPageState page = new DtvPageState(null, true);
                page.parsePage(hl.data);
                StatesManager.push(page);
                break;
            }

            case SUBSTATE_MAIN_MENU: {
                DtvPageState page = new DtvPageState(null);
                page.parsePage(hl.data);

                // кэш главного меню
                if (substate == SUBSTATE_MAIN_MENU && !page.pageVersion.equals("none")) {
                    MenuManager.submitPage("555", new String [0], new String [0],
                            page.pageVersion, hl.data);
                }

                StatesManager.push(page);
                break;
            }

            // The update reply is an int count followed by that many pairs of UTF strings, field
            // name then value; unknown fields are read and ignored.
            case SUBSTATE_LOADING_UPDATE:
                // разбор специально формированного ответа
                DataInputStream ds = null;
                try {
                    ByteArrayInputStream b = new ByteArrayInputStream(hl.data);
                    ds = new DataInputStream(b);

                    int count = ds.readInt();
                    for (int i = 0; i < count; i++) {
                        String field = ds.readUTF();
                        String value = ds.readUTF();

                        // обработка известных полей
                        if (field.equals("midlet_version")) {
                            MainCanvas.saveString("general",
                                    19, value);
                        } else if (field.equals("main_menu_version")) {
                            MenuManager.setMainMenuVersion(value);
                        }
                    }

                    // удалось соединиться с сервером
                    Date time = Calendar.getInstance().getTime();
                    // The check time is saved only after the whole reply parses, so a malformed
                    // reply leaves record 21 old and the update is tried again next launch.
                    MainCanvas.saveString("general",
                            21,
                            Long.toString(time.getTime()));

                    /* перечитать настройки */
                    loadSettings();
                } catch (Exception e) {
                    DebugLog.warn("wrong update data");
                } finally {
                    try {
                        // If the stream was never created, the close throws and is logged; the
                        // page request still runs below.
                        ds.close();
                    } catch (Exception e) {
                        DebugLog.warn(
                                "SplashState.OnLoadingCompleteEvent: SUBSTATE_LOADING_UPDATE: "
                                        + e.getMessage());
                    }
                }

                /* запросить главную страницу */
                startDtvPage();
                break;
        }
        return true;
    }

    /**
     * Обработка ошибок при обновлении
     * @param hl загрузчик данных
     * @param errCode код ошибки
     * @param errMsg сообщение об ошибке
     * @return всегда true
     */
    public final boolean onNetError(HttpLoader hl, int errCode, String errMsg) {
        // A failed update check is not fatal: it falls back to the page request. Failures of
        // registration or the page request show an alert and exit.
        switch (substate) {
            case SUBSTATE_LOADING_UPDATE:
                /* запросить главную страницу */
                startDtvPage();
                break;

            default: {
                DebugLog.printInfo("InitAppState.onNetErrorEvent(): " + errCode + errMsg);

                String err;
                switch (errCode) {
                    // Codes 1, 2 and 4 get fixed texts; any other code is shown as a number, e.g.
                    // code 3 gives "Код ошибки 3".
                    case 1: {
                        err = "Не удается подключиться к серверу. Проверьте настройки GPRS";
                        break;
                    }

                    case 2: {
                        err = "Не удается загрузить данные. Проверьте настройки GPRS";
                        break;
                    }

                    case 4: {
                        err = "Доступ в интернет запрещен." +
                                " Необходимо перезапустить приложение";
                        break;
                    }

                    default: {
                        err = "Код ошибки " + errCode;
                        break;
                    }
                }

                MainCanvas.showAlert("Ошибка", err, null);
                Screen.display.exitApp(true);
                break;
            }
        }
        return true;
    }

    /**
     * Обработка ошибок загрузки
     * @param hl загрузчик данных
     * @param errCode код ошибки
     * @param errMsg сообщение об ошибке
     * @return всегда true
     */
    public final boolean onServerError(HttpLoader hl, int errCode, String errMsg) {
        // This uses the same fallback as onNetError, but the alert shows the loader's own
        // message with the code appended.
        switch (substate) {
            case SUBSTATE_LOADING_UPDATE:
                /* запросить главную страницу */
                startDtvPage();
                break;

            default: {
                DebugLog.printInfo("InitAppState.onNetErrorEvent(): " + errCode + errMsg);
                MainCanvas.showAlert("Ошибка", errMsg + " " + errCode, null);
                Screen.display.exitApp(true);
                break;
            }
        }
        return true;
    }

    /**
     * Получение основной страницы
     * @param hl загрузчик
     */
    public final void onRequestComplete(HttpLoader hl) {
        // Through the NetListener path the reply is only parsed into pageData; unlike onResult, no
        // screen is pushed here.
        pageData = new DtvPageState(null);
        pageData.parsePage(hl.data);
    }

    /**
     * Перерисовка с текстом "загрузка"
     */
    public final void onUpdate() {
        // экран состояния соединения
        GameView canvas = MainCanvas.canvas;
        Graphics g = canvas.graphics;
        // The splash menu substate paints its list menu; every other substate shows the same
        // loading text and status bar.
        if (substate == SUBSTATE_SPLASH_MENU) {
            // начальный экран
            Screen.display.setClipToCanvas();
            splashView.paint(g);
        } else {
            Screen.display.clearCanvas();

            // краткое сообщение
            String out = "загрузка";

            g.setColor(0xdedede);
            // Centred on the canvas height from Screen.display rather than the full screen height,
            // so the text stays above the status bar area.
            g.drawString(out,
                    MainCanvas.screenWidth >> 1, Screen.display.getCanvasHeight() >> 1,
                    Graphics.HCENTER | Graphics.TOP);

            Screen.display.drawStatusBar();
        }
        canvas.flushGraphics();
    }

    /**
     * удаление поврежденного хранилища
     */
    private static void deleteGeneralStore() {
        try {
            RecordStore.deleteRecordStore("general");
            DebugLog.printInfo("InitAppState.deleteGeneralStore():"
                    + " general store has been deleted");
        } catch (Exception e) {
            DebugLog.printInfo("InitAppState.deleteGeneralStore():"
                    + " general store cann't be deleted");
            // Exits with false when the store cannot be deleted, since createGeneralStore would
            // find the old records still in it.
            Screen.display.exitApp(false);
        }
    }

    /**
     * Создает хранилище общих настроек
     * @return указатель на хранилище или null при ошибке
     */
    private static RecordStore createGeneralStore() {
        RecordStore rs = null;

        try {
            // создать хранилище
            rs = RecordStore.openRecordStore("general", true);
            // A new store must be empty, because the writes below rely on it to fill record
            // numbers from 1 in order.
            DebugLog.checkOrExit(rs.getNumRecords() == 0, "InitAppState.createGeneralStore(): ");

            // Every write passes -1, and their order lines up with the record numbers read in this
            // class: 1 format number 2, 2 version, 3 pin, 4 server address, 8 the menu version
            // byte, 19 midlet version, 21 check time, 23 salt, 24 payment flag.
            MainCanvas.saveInt(rs, -1, 2);
            MainCanvas.saveString(rs, -1, Screen.display.version);
            MainCanvas.saveString(rs, -1, "none");
            MainCanvas.saveString(rs, -1, Screen.display.serverUrl);
            MainCanvas.saveRecord(rs, -1, new byte[ 0 ]);
            MainCanvas.saveInt(rs, -1, 1);
            MainCanvas.saveBoolean(rs, -1, true);
            MainCanvas.saveByte(rs, -1, (byte)1);
            MainCanvas.saveBoolean(rs, -1, true);

            MainCanvas.saveInt(rs, -1, 5);
            MainCanvas.saveByte(rs, -1, (byte)0);
            MainCanvas.saveByte(rs, -1, (byte)50);
            MainCanvas.saveBoolean(rs, -1, false);
            MainCanvas.saveByte(rs, -1, (byte)60);

            MainCanvas.saveString(rs, -1, "none");
            MainCanvas.saveString(rs, -1, "none");
            MainCanvas.saveInt(rs, -1, 8);
            MainCanvas.saveString(rs, -1, "");
            MainCanvas.saveString(rs, -1, Screen.display.version);

            MainCanvas.saveInt(rs, -1, 0);
            // The creation time counts as the last check, so a new store waits six hours before
            // its first update request.
            MainCanvas.saveString(rs, -1, Long.toString(
                    Calendar.getInstance().getTime().getTime()));

            MainCanvas.saveBoolean(rs, -1, false);
            MainCanvas.saveString(rs, -1, "");
            MainCanvas.saveString(rs, -1, "");

            MainCanvas.saveString(rs, -1, "/");
            MainCanvas.saveInt(rs, -1, -1);

            // дополнить хранилище флагами до 50 записей
            int count = 50 - MainCanvas.saveString(rs, -1, "");
            for (int i = 0; i < count; i++) {
                MainCanvas.saveBoolean(rs, -1, false);
            }

            DebugLog.printInfo("InitAppState.createGeneralStore():"
                    + " general store has been created");
            return rs;
        } catch (Exception e) {
            DebugLog.printInfo("InitAppState.createGeneralStore():"
                    + " cann't create: " + e.toString());
            // A store that cannot be built stops the app; null is returned only for the case where
            // exit returns.
            Screen.display.exitApp(false);
            return null;
        } finally {
            try {
                // Closes the store on both paths; when opening failed rs is null and the resulting
                // exception is ignored.
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Запросить регистрацию зрителя на сервере
     */
    private void startRegistration() {
        // resetState runs before substate changes, because it checks whether the splash menu is
        // the state being left.
        resetState();
        substate = SUBSTATE_PAGE;
        // Shows a status line with the exit label while the request runs, matching the hash key
        // handling in handleKey.
        Screen.display.showStatus(null, "выход");

        // обновить экран
        onUpdate();

        // запрос регистрации
        request = Screen.display.createRequest(0, Screen.display.serverUrl +
                "RegistrateNewUser.php");
        // The partner value is the Partner-Info property read in onShow, or its fallback.
        request.setParam("partner", Screen.display.language);

        request.start();
    }

    /**
     * Запрос главной страницы
     */
    private void startDtvPage() {
        resetState();
        substate = SUBSTATE_MAIN_MENU;
        Screen.display.showStatus(null, "выход");

        // получить главное меню из кэша приложения
        DtvPageState page = MenuManager.findPage("555", new String [0],
                new String [0]);
        // A cached main page is shown at once and no request is made, so none of the callbacks
        // run.
        if (page != null) {
            StatesManager.push(page);
            return;
        }

        // запрос
        request = Screen.display.createRequest(0,
                Screen.display.serverUrl + "DTVPage.php");
        request.setParam("obj", "555");
        request.setParam("param", "none");
        // The pin comes from Screen.display, filled by loadSettings before any request starts.
        request.setParam("pin", Screen.display.pin);

        // This request also reports to onRequestComplete through NetListener.
        request.listener = this;
        request.start();
    }

    /**
     * Запрос данных для обновления версий мидлета и главного меню
     */
    private void startUpdate() {
        resetState();
        // No status line is shown during the update check, unlike the registration and page
        // requests.
        substate = SUBSTATE_LOADING_UPDATE;

        request = Screen.display.createRequest(0,
                Screen.display.serverUrl + "Update.php");

        request.setParam("adblock",1);

        request.start();
    }

    /**
     * Подготовка к запросу на сервер
     */
    private void resetState() {
        // Only leaving the splash menu needs cleanup: its status line and menu are removed so they
        // do not stay on screen during loading.
        if (substate == SUBSTATE_SPLASH_MENU) {
            // убрать меню заставки
            Screen.display.hideStatus();
            Screen.display.menu = null;
        }
    }

    /**
     * Загрузка настроек
     */
    private static void loadSettings() {
        RecordStore rs = null;
        try {
            // Called at startup and again after an update reply, so values saved by that reply
            // take effect before the page request.
            rs = RecordStore.openRecordStore("general", false);

            // пин
            String pin = MainCanvas.loadString(rs, 3);
            String salt = MainCanvas.loadString(rs, 23);
            // An empty stored salt is passed as null, so a store without salt and one with a blank
            // salt give the same pin pair.
            if (salt != null && salt.equals("")) {
                salt = null;
            }
            Screen.display.setPinPair(pin, salt);

            // адрес сервера
            Screen.display.serverUrl = MainCanvas.loadString(rs, 4);
            MenuManager.setServerUrl(Screen.display.serverUrl);

            // признак платного контента
            String payment = MainCanvas.loadString(rs, 24);
            // Any non-empty text in record 24 marks a payment as pending; the new-store and
            // migration value "" means none.
            Screen.display.paymentPending = !payment.equals("");
        } catch (Exception e) {
            // A failure stops at the record that failed: values read before it stay set, later
            // ones keep their previous values.
            DebugLog.warn("wrong data in general store");
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
