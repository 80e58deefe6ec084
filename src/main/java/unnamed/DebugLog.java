/*
 * Static console logging and shutdown helpers for the MIDlet. setMidlet must be called before
 * checkOrExit or fatalError, because both print a framed message and then end the application
 * through the stored MIDlet. check and warn print the same frame without exiting, and printInfo
 * prints one prefixed line.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DebugLog 
{

    /**
     * Set by setMidlet and used only to call notifyDestroyed.
     */
    private static MIDlet midlet;
  
    private DebugLog(){

    }
    
    public static void setMidlet(MIDlet app) {
      midlet = app;
    }
    
    public static void checkOrExit(boolean condition, String mes) {
        if(!condition){
            printMessage("Check is false", mes);
            midlet.notifyDestroyed();
        }
    }

    public static void fatalError(String mes) {
        printMessage("ERROR", mes);
        midlet.notifyDestroyed();    
    }
    
    public static void check(boolean condition, String mes) {
        if(!condition){
            printMessage("Check is false", mes);
        }
    }

    public static void warn(String mes) {
        printMessage("WARNING", mes);
    }

    /**
     * Frames the text between dash rules, e.g. type WARNING and text x print three lines: a rule,
     * "WARNING: x", then a rule.
     */
    private static void printMessage(String type, String mes) {
        String message = "--------------------------------\n";
        message += type;
        message += ": ";
        message += mes;
        message += "\n--------------------------------";
        System.out.println(message);
    }
    
    public static void printInfo(String mes) {
        String message = ">>> ";
        message += mes;
        System.out.println(message);
    }

    /**
     * Any failure, such as the store not existing, is swallowed.
     */
    public static void deleteDebugStore() {
        try {
            RecordStore.deleteRecordStore("debug");
        } catch (Exception e) {
        }
    }
    
    /**
     * Each byte becomes two lowercase hex digits and a space. The mask after the shift drops the
     * sign bits, so -1 gives "ff ".
     */
    public static String toHexString(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        // Iterate over all bytes in the buffer
        for( int i = 0; i < bytes.length; i++ ) {
            // Look up highest nibble character and append it
            hex.append(Integer.toHexString((bytes[i] >> 4) & 0x0f));
            // Look up lowest nibble character and append it
            hex.append(Integer.toHexString((bytes[i] & 0x0f)));
            hex.append(" ");
        }
        return hex.toString();
    }
}
