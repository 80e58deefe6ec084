/*
 * Events for a Screen are built as TaskCommand objects by the static factories and later
 * dispatched by execute to the matching Screen callback. number and index are reused by event
 * kind: number holds a key code, elapsed time, pointer x or device index, and index holds pointer
 * y or an error code. packet carries the HttpLoader for replies and errors.
 */
package unnamed;

/**
 * Queued event for a Screen. type picks the callback in execute, and number, index, text and
 * secondText carry its arguments.
 */
public final class TaskCommand
{
    /**
     * Fixed at construction; each factory sets it together with the fields that case reads.
     */
    public final int type;
    /**
     * First integer argument: key code, elapsed ms, pointer x or device index.
     */
    public int number;
    /**
     * Second integer argument: pointer y or an error code.
     */
    public int index;
    private String text;
    private String secondText;
    /**
     * Loader whose reply or failure is reported; the screen reads its loaderId and data.
     */
    public HttpLoader packet;

    // type selects the handler called in execute()
    private TaskCommand(int type)
    {
        this.type = type;
    }

    /**
     * Type 1 passes number to onTimer, type 2 to handleKey and type 11 to onKeyRepeated.
     */
    public static TaskCommand createTimer(int elapsedMs) {
        TaskCommand cmd = new TaskCommand(1);
        cmd.number = elapsedMs;
        return  cmd;
    }

    public static TaskCommand createKeyPressed(int keyCode) {
        TaskCommand cmd = new TaskCommand(2);
        cmd.number = keyCode;
        return  cmd;
    }

    public static TaskCommand createKeyRepeated(int keyCode) {
        TaskCommand cmd = new TaskCommand(11);
        cmd.number = keyCode;
        return  cmd;
    }

    /**
     * The message is kept in text and passed to onServerError with the error code.
     */
    public static TaskCommand createServerError(HttpLoader packet, int errorCode, String message) {
        TaskCommand cmd = new TaskCommand(4);
        cmd.packet = packet;
        cmd.index = errorCode;
        cmd.text = message;
        return  cmd;
    }


    /**
     * Type 28 carries no data; execute calls onDownloadImage.
     */
    public static TaskCommand createDownloadImage() {
        return new TaskCommand(28);
    }

    /**
     * Uses the same fields as createServerError, but type 18 calls onNetError.
     */
    public static TaskCommand createNetError(HttpLoader packet, int errorCode, String message) {
        TaskCommand cmd = new TaskCommand(18);
        cmd.packet = packet;
        cmd.index = errorCode;
        cmd.text = message;
        return  cmd;
    }

    /**
     * Type 17 calls onResult with the loader that holds the reply.
     */
    public static TaskCommand createResult(HttpLoader packet) {
      TaskCommand cmd = new TaskCommand(17);
        cmd.packet = packet;
        return  cmd;
    }

    /**
     * x and y travel in number and index; type 19 passes both to onPointerPressed.
     */
    public static TaskCommand createPointerPressed(int x, int y) {
        TaskCommand cmd = new TaskCommand(19);
        cmd.number = x;
        cmd.index = y;
        return  cmd;
    }

    /**
     * Type 27; execute calls onPointerReleased with no arguments.
     */
    public static TaskCommand createPointerReleased(int x, int y) {
        TaskCommand cmd = new TaskCommand(27);
        cmd.number = x;
        cmd.index = y;
        return  cmd;
    }

    /**
     * Type 20 passes x and y to onPointerDragged.
     */
    public static TaskCommand createPointerDragged(int x, int y) {
        TaskCommand cmd = new TaskCommand(20);
        cmd.number = x;
        cmd.index = y;
        return  cmd;
    }

    /**
     * Type 21 passes the device index to onBtDeviceDiscovered.
     */
    public static TaskCommand createBtDeviceDiscovered(int deviceIndex) {
        TaskCommand cmd = new TaskCommand(21);
        cmd.number = deviceIndex;
        return  cmd;
    }

    public static TaskCommand createBtInquiryCompleted() {
        return new TaskCommand(22);
    }

    public static TaskCommand createBtServiceSearchCompleted() {
        return new TaskCommand(23);
    }

    /**
     * latitude travels in text and longitude in secondText, and both go to onLocation in that
     * order.
     */
    public static TaskCommand createLocation(String latitude, String longitude) {
        TaskCommand cmd = new TaskCommand(25);
        cmd.text = latitude;
        cmd.secondText = longitude; 
        return  cmd;
    }


    /**
     * Type 24 has no case in execute, so running it does nothing and returns true.
     */
    public static TaskCommand createLocationFailed() {
        return new TaskCommand(24);
    }
    /**
     * result stays true unless the callback returns a value, so the void callbacks (location,
     * Bluetooth, image download) and any unknown type return true. Types 3, 9, 10 and 16 return
     * static Screen queries and ignore the given screen, and type 27 returns onPointerReleased
     * directly.
     */
    public final boolean execute(Screen state)
    {
        boolean result = true;
        switch(type)
        {
            case 1:
                result = state.onTimer(number);
                break;

            case 2:
                result = state.handleKey(number);
                break;

            case 4:
                result = state.onServerError(packet, index, text);
                break;
            case 17:
                result = state.onResult(packet);
                break;

            case 18:
                result = state.onNetError(packet, index, text);
                break;

            case 19:
                result = state.onPointerPressed( number, index);
                break;

            case 20:
                result = state.onPointerDragged( number, index);
                break;

            case 11:
                result = state.onKeyRepeated(number);
                break;
            case 25:
                state.onLocation(text, secondText);
                break;

            case 22:
                state.onBtInquiryCompleted();
                break;

            case 23:
                state.onBtServiceSearchCompleted();
                break;

            case 21:
                state.onBtDeviceDiscovered(number);
                break;

            case 28:
                state.onDownloadImage();
                break;

            case 3:
                return Screen.isSupported();

            case 9:
                return Screen.isFocusable();

            case 10:
                return Screen.isClosable();

            case 27:
                return state.onPointerReleased();

            case 16:
                return Screen.isModal();

            default:
                break;
        }
        return result;
    }

}
