package tv.sylatro;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import unnamed.DtvPageState;
import unnamed.MainCanvas;

/** Steps the start-up tests share. */
final class Startup {
    /** First start: the registration page, then "выход" (right soft key). */
    static void registerAndExit() throws Exception {
        Phone.start(null);
        Phone.waitFor(() -> Phone.menuText().contains("На главную"));
        exitWith(Phone.RIGHT_SOFT);
    }

    /** A key that exits the app; waits until the MIDlet is destroyed (the emulator then runs its launcher). */
    static void exitWith(int key) {
        Phone.display().keyPressed(key);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    /** Waits for a page on screen with all 9 grid icons drawn from its image slots. */
    static DtvPageState waitForGridPage() throws Exception {
        Field images = DtvPageState.class.getDeclaredField("images");
        images.setAccessible(true);
        Phone.waitFor(() -> {
            int icons = 0;
            try {
                for (Object image : (Object[]) images.get(Phone.current())) {
                    icons += image == null ? 0 : 1;
                }
            } catch (Exception notAPage) {
            }
            return icons == 9;
        });
        return (DtvPageState) Phone.current();
    }

    /** Record 21 (last update time) seven hours back, so the next start asks Update.php. */
    static void ageUpdateTime() {
        MainCanvas.saveString("general", 21, Long.toString(System.currentTimeMillis() - 7 * 3600 * 1000L));
    }
}
