package unnamed;

import java.util.Vector;

/**
 * Класс для поиска, подключения и отключения устройств Bluetooth.
 */
public abstract class BtHandler {

    /**
     * Bluetooth доступен?
     * @return true или false
     */
    public static boolean isBluetoothAvailable() {
        boolean result;

        // Probing by class name lets the application start on devices without the Bluetooth API,
        // because that API is never referenced directly.
        try {
            // identify class name
            String aClassName = "javax.bluetooth.LocalDevice";
            Class.forName(aClassName);

            // если класс найден, то блютуз поддерживается
            result = true;
        } catch (Exception e) {
            result = false;
        }

        return (result);
    }

    /**
     * создает экземпляр класса для работы с блютузом, если он в принципе
     * возможен
     * @return указатель на созданный класс или null, если блютуз невозможен
     */
    public static BtHandler createHandler() {
        BtHandler bt;
        // The implementation is loaded by name, so classes using the Bluetooth API load only on
        // request. Any failure is reported as fatal, and null is returned.
        try {
            // identify class name
            String aClassName = "tv.sylatro.bt.Bluetooth";
            Class tmpClass = Class.forName(aClassName);

            // create an instance of the identified class
            bt = (BtHandler)tmpClass.newInstance();
        } catch (Exception e) {
            DebugLog.fatalError("cann't create BtHandler\t" + e.toString());
            bt = null;
        }

        return (bt);
    }

    /**
     * Инициализация класса для работы с блютузом
     */
    public abstract void init();

    /**
     * Остановить блютуз класс
     */
    public abstract void stop();

    /**
     * Подключение к устройству
     * @param index номер из списка полученных устройств
     */
    public abstract void connect(int index);

    /**
     * Отключение от устройства
     */
    public abstract void disconnect();

    /**
     * Возвращает имя доступного устройства
     * @param index индекс устройства
     * @return имя устройства
     */
    public abstract String getDeviceName(int index);

    /**
     * Вернуть список устройств
     * @return указатель на вектор
     */
    public abstract Vector getDevices();
}
