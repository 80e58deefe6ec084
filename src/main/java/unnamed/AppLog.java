/*
 * Static diagnostics helpers: assertOrExit and fatal format a message through log and then end the
 * MIDlet given to setMidlet, check and warning only format it, and toHex turns bytes into text.
 * setMidlet must run before either ending call, because both call notifyDestroyed on the stored
 * MIDlet.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppLog
{
  private AppLog(){}

  private static MIDlet midlet;

  public static void setMidlet(MIDlet app)
  {
    midlet = app;
  }

  public static void assertOrExit(boolean condition, String message)
  {
    if (!condition)
    {
      log("Check is false", message);
      midlet.notifyDestroyed();
    }
  }

  public static void fatal(String message)
  {
    log("ERROR", message);
    midlet.notifyDestroyed();
  }

  public static void check(boolean condition, String message)
  {
    if (!condition)
      log("Check is false", message);
  }

  public static void warning(String message)
  {
    log("WARNING", message);
  }

  // The message is built but not written anywhere
  private static void log(String type, String message)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("--------------------------------\n")
      .append(type).append(": ").append(message)
      .append("\n--------------------------------");
    sb.toString();
  }

  // The message is built but not written anywhere
  public static void debug(String message)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(">>> ").append(message);
    sb.toString();
  }

  public static void deleteDebugStore()
  {
    try
    {
      // Any failure, including the store not existing, is swallowed, so this can be called whether
      // or not a debug store was ever made.
      RecordStore.deleteRecordStore("debug");
      return;
    }
    catch(Exception e) { return; }
  }

  public static String toHex(byte bytes[])
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++)
    {
      // Masking with 0x0f drops the sign extension of negative bytes; for example byte -1 gives
      // "f" and then "f", so the output is "ff ".
      sb.append(Integer.toHexString((bytes[i] >> 4) & 0x0f));
      sb.append(Integer.toHexString(bytes[i] & 0x0f));
      sb.append(" ");
    }

    return sb.toString();
  }
}
