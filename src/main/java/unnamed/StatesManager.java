package unnamed;

/**
 * Управление экранами
 */
public final class StatesManager {

    /** Максимальное количество ожидающих состояний */
    private static final int MAX_SCREENS = 50;

    /**
     * количество состояний, ожидающих активации
     */
    private static int count = 0;

    /**
     * очередь из состояний, ожидающих активации
     */
    private static Screen[] pending = new Screen[MAX_SCREENS];

    /**
     * текущее состояние
     */
    public Screen current;

    /** главное меню */
    private static Screen mainMenu;

    /**
     * Скрыть текущее состояние
     */
    public final void exitCurrent() {
        if (current != null) {
            current.onHide();
        }
    }

    /**
     * Перенаправление событий текущему состоянию
     * @param action событие
     * @return результат обработки события
     */
    public final boolean handleEvent(TaskCommand action) {
        return action.execute(current);
    }

    /**
     * Добавляет состояние в очередь
     *
     * @param screen состояние
     */
    public static void push(Screen screen) {
        // Queuing more than 50 screens before applyPending runs ends the application through
        // checkOrExit.
        DebugLog.checkOrExit(count < MAX_SCREENS, "StatesManager: stack newStates is full");
        pending[count++] = screen;
    }

    /** Активировать ожидающие состояния */
    public final void applyPending() {
        // Screens are shown in queue order, and each one hides its predecessor, so only the last
        // stays current. The loop bound re-reads count, so screens queued from an onShow are
        // activated in the same pass.
        for (int i = 0; i < count; ++i) {
            if (current != null) {
                current.onHide();
            }

            current = pending[i];
            current.onShow();
            pending[i] = null;
        }

        count = 0;
    }

    /**
     * Для показа главного меню из любого состояния
     * @param screen главное меню
     */
    public static void setMainMenu(Screen screen) {
        mainMenu = screen;
    }

    /**
     * Показать главное меню
     */
    public static void showMainMenu() {
        DebugLog.checkOrExit(mainMenu != null, "StatesManager.setMainMenu(): Main Menu is null");
        push(mainMenu);
    }
}
