package unnamed;

/**
 * Получение результатов от загрузчика данных
 */
public interface NetListener {
    /**
     * Обработчик получения результата
     * @param hl загрузчик данных
     */
    void onRequestComplete(HttpLoader hl);
}
