package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppLog
{
  private AppLog(){}

  private static MIDlet midlet;

  public static void setMidlet(MIDlet m)
  {
    midlet = m;
  }

  /**
   * The midlet must already be set through setMidlet, or the exit call fails.
   */
  public static void assertOrExit(boolean b, String s)
  {
    if (!b)
    {
      log("Check is false", s);
      midlet.notifyDestroyed();
    }
  }

  public static void fatal(String s)
  {
    log("ERROR", s);
    midlet.notifyDestroyed();
  }

  public static void check(boolean b, String s)
  {
    if (!b)
      log("Check is false", s);
  }

  public static void warning(String s)
  {
    log("WARNING", s);
  }

  // The message is built but not written anywhere
  private static void log(String s, String s1)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("--------------------------------\n")
      .append(s).append(": ").append(s1)
      .append("\n--------------------------------");
    sb.toString();
  }

  // The message is built but not written anywhere
  public static void debug(String s)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(">>> ").append(s);
    String s1 = sb.toString();
  }

  public static void deleteDebugStore()
  {
    try
    {
      // A failure, such as the store not existing, is ignored.
      RecordStore.deleteRecordStore("debug");
      return;
    }
    catch(Exception e) { return; }
  }

  public static String toHex(byte ab[])
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < ab.length; i++)
    {
      // The mask drops sign extension, so each byte gives two lowercase hex digits and a space,
      // e.g. -1 gives "ff " and 10 gives "0a ".
      sb.append(Integer.toHexString((ab[i] >> 4) & 0x0f));
      sb.append(Integer.toHexString(ab[i] & 0x0f));
      sb.append(" ");
    }

    return sb.toString();
  }
}
