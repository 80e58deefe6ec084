package unnamed;

/**
 * Queued event for a Screen. type picks the callback in execute, and number, index, url and param
 * carry its arguments.
 */
public final class TaskCommand
{
    public final int type;
    public int number;
    public int index;
    private String url;
    private String param;
    public HttpLoader packet;

    // type selects the handler called in execute()
    private TaskCommand(int type)
    {
        this.type = type;
    }

    /**
     * Type 1 passes number to onKeyPressed, type 2 to handleKey and type 11 to handleCommand.
     */
    public static TaskCommand createWithId(int keyCode) {
        TaskCommand cmd = new TaskCommand(1);
        cmd.number = keyCode;
        return  cmd;
    }

    public static TaskCommand createWithCode(int cmd) {
        TaskCommand cmd2 = new TaskCommand(2);
        cmd2.number = cmd;
        return  cmd2;
    }

    public static TaskCommand createWithFlag(int cmd) {
        TaskCommand cmd2 = new TaskCommand(11);
        cmd2.number = cmd;
        return  cmd2;
    }

    /**
     * data is kept in url and passed to onItemAction as its string argument.
     */
    public static TaskCommand createWithPacket(HttpLoader packet, int index, String data) {
        TaskCommand cmd = new TaskCommand(4);
        cmd.packet = packet;
        cmd.index = index;
        cmd.url = data;
        return  cmd;
    }


    public static TaskCommand createEmpty() {
        TaskCommand cmd = new TaskCommand(28);
        return  cmd;
    }

    /**
     * Uses the same fields as createWithPacket, but type 18 calls handleResult with index as the
     * code.
     */
    public static TaskCommand createPacketAlt(HttpLoader packet, int index, String data) {
        TaskCommand cmd = new TaskCommand(18);
        cmd.packet = packet;
        cmd.index = index;
        cmd.url = data;
        return  cmd;
    }

    public static TaskCommand createPacket(HttpLoader packet) {
      TaskCommand cmd = new TaskCommand(17);
        cmd.packet = packet;
        return  cmd;
    }

    public static TaskCommand createPair(int event, int source) {
        TaskCommand cmd = new TaskCommand(19);
        cmd.number = event;
        cmd.index = source;
        return  cmd;
    }

    public static TaskCommand createPairB(int event, int source) {
        TaskCommand cmd = new TaskCommand(27);
        cmd.number = event;
        cmd.index = source;
        return  cmd;
    }

    public static TaskCommand createPairC(int event, int source) {
        TaskCommand cmd = new TaskCommand(20);
        cmd.number = event;
        cmd.index = source;
        return  cmd;
    }

    public static TaskCommand createSingle(int event) {
        TaskCommand cmd = new TaskCommand(21);
        cmd.number = event;
        return  cmd;
    }

    public static TaskCommand createReset() {
        TaskCommand cmd = new TaskCommand(22);
        return  cmd;
    }

    public static TaskCommand createRefresh() {
        TaskCommand cmd = new TaskCommand(23);
        return  cmd;
    }

    /**
     * key travels in url and val in param, and both go to onMessage in that order.
     */
    public static TaskCommand createKeyValue(String key, String val) {
        TaskCommand cmd = new TaskCommand(25);
        cmd.url = key;
        cmd.param = val; 
        return  cmd;
    }


    /**
     * Type 24 has no case in execute, so running it does nothing and returns true.
     */
    public static TaskCommand createClose() {
        TaskCommand cmd = new TaskCommand(24);
        return  cmd;
    }
    /**
     * Returns the callback's result, and void callbacks leave it true. Types 3, 9, 10, 16 and 27
     * return their query directly, and 3, 9, 10 and 16 ignore state.
     */
    public final boolean execute(Screen state)
    {
        boolean result = true;
        switch(type)
        {
            case 1:
                result = state.onKeyPressed(number);
                break;

            case 2:
                result = state.handleKey(number);
                break;

            case 4:
                result = state.onItemAction(packet, index, url);
                break;
            case 17:
                result = state.onResult(packet);
                break;

            case 18:
                result = state.handleResult(packet, index, url);
                break;

            case 19:
                result = state.handleSoftKey( number, index);
                break;

            case 20:
                result = state.handlePointer( number, index);
                break;

            case 11:
                result = state.handleCommand(number);
                break;
            case 25:
                state.onMessage(url, param);
                break;

            case 22:
                state.onStart();
                break;

            case 23:
                state.onPause();
                break;

            case 21:
                state.onSelect(number);
                break;

            case 28:
                state.onResume();
                break;

            case 3:
                return Screen.isSupported();

            case 9:
                return Screen.isFocusable();

            case 10:
                return Screen.isClosable();

            case 27:
                return state.hasMenu();

            case 16:
                return Screen.isModal();

            default:
                break;
        }
        return result;
    }

}
