package tv.sylatro;

import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Steps the start-up tests share. */
final class Startup {
    /** First start: the registration page, then "выход" (right soft key). */
    static void registerAndExit() throws Exception {
        Phone.start(null);
        Phone.waitText("На главную");
        exitWith(Phone.RIGHT_SOFT);
    }

    /** A key that exits the app; waits until the MIDlet is destroyed (the emulator then runs its launcher). */
    static void exitWith(int key) {
        Phone.display().keyPressed(key);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    /** Record 21 (last update time) seven hours back, so the next start asks Update.php. */
    static void ageUpdateTime() {
        Phone.setRecord(21, Long.toString(System.currentTimeMillis() - 7 * 3600 * 1000L));
    }
}
