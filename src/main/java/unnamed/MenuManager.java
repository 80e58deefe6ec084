/*
 * Keeps server pages in the RMS cache "dtvpage" behind a synchronized singleton that holds one
 * opened ImageCache. The private open recreates the cache when its stored version is not 1, then
 * opens it and keeps it only if opening succeeded. Every public method that reaches the cache does
 * nothing, or returns null, when open fails. Changes reach RMS when submitPage or
 * setMainMenuVersion call store, or when flush runs; clear and clearCache drop the held cache, so
 * the next call reopens it from RMS.
 */
package unnamed;

/**
 * Кэш страниц сервера в RMS (кэш "dtvpage"): ответ DTVPage.php хранится под ключом
 * DtvPageState.buildCacheKey, метка записи - версия страницы (page_version).
 */
public final class MenuManager
{
    private static final String PAGES = "dtvpage";
    private static final String MAIN_MENU = "555";
    private static MenuManager instance;

    private ImageCache pages;
    private String serverUrl;

    private MenuManager() {
    }

    public static synchronized MenuManager getInstance() {
        if (instance == null) {
            instance = new MenuManager();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    public static synchronized void initMenus() {
        getInstance().pages = null;
        // Dropping the held cache first makes the next open reread the index written by a
        // recreated cache.
        if (!ImageCache.isUpToDate(PAGES, 1)) {
            createPages();
        }
    }

    private static void createPages() {
        ImageCache.create(PAGES, 1, 50, 100000);
    }

    public static synchronized void setServerUrl(String url) {
        getInstance().serverUrl = url;
    }

    /**
     * Другая версия главного меню: закэшированная страница больше не годится.
     */
    public static synchronized void setMainMenuVersion(String version) {
        ImageCache cache = open();
        if (cache == null) {
            return;
        }
        int i = cache.indexOf(DtvPageState.buildCacheKey(MAIN_MENU, null, null));
        // The label is the version given to submitPage. A missing entry or a matching version
        // leaves the cache untouched.
        if (i != -1 && !cache.getLabel(i).equals(version)) {
            cache.remove(i);
            cache.store();
        }
    }

    public static synchronized void submitPage(String page, String[] keys, String[] values, String version, byte[] data) {
        ImageCache cache = open();
        if (cache == null) {
            return;
        }
        String key = DtvPageState.buildCacheKey(page, keys, values);
        int i = cache.indexOf(key);
        // The old entry is removed first, so the key stays unique and indexOf keeps finding the
        // newest data.
        if (i != -1) {
            cache.remove(i);
        }
        // put returns -1 when eviction or the item write fails, and then the index is not stored.
        if (cache.put(key, version, data) != -1) {
            cache.store();
        }
    }

    public static synchronized DtvPageState findPage(String page, String[] keys, String[] values) {
        ImageCache cache = open();
        int i = cache == null ? -1 : cache.indexOf(DtvPageState.buildCacheKey(page, keys, values));
        if (i == -1) {
            return null;
        }
        byte[] data = cache.getEntry(i);
        DtvPageState state = new DtvPageState(null);
        // getEntry raises the use count, which protects the page from eviction. Unreadable or
        // unparsable pages are removed, so the next lookup misses and the page is fetched again.
        if (data == null || !state.parsePage(data)) {
            cache.remove(i);
            return null;
        }
        return state;
    }

    public static synchronized void putPage(String key) {
        ImageCache cache = open();
        int i = cache == null ? -1 : cache.indexOf(key);
        if (i != -1) {
            // touch restarts the age that isExpired measures for this page.
            cache.touch(i);
        }
    }

    public static String getCurrentPage() {
        return null;
    }

    public static synchronized void clearCache() {
        getInstance().pages = null;
        ImageCache.deleteCache(PAGES);
        createPages();
    }

    public static synchronized void flush() {
        if (instance != null && instance.pages != null) {
            instance.pages.store();
        }
    }

    public static synchronized void clear() {
        flush();
        if (instance != null) {
            instance.pages = null;
        }
    }

    public static synchronized void destroy() {
        clear();
        instance = null;
    }

    private static ImageCache open() {
        MenuManager manager = getInstance();
        // A failed open leaves pages null, so the next call tries again.
        if (manager.pages == null) {
            if (!ImageCache.isUpToDate(PAGES, 1)) {
                createPages();
            }
            ImageCache cache = new ImageCache(PAGES);
            if (cache.open()) {
                manager.pages = cache;
            }
        }
        return manager.pages;
    }
}
