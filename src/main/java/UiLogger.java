import java.io.DataOutputStream;
import java.util.Date;

/**
 * Formats log lines and prints them to standard output.
 */
public class UiLogger
{
  FileAccessor sink = null;
  DataOutputStream output = null;
  
  private static UiLogger instance;
  
  /**
   * The level argument's bits above the low three must equal this mask. For example, 8 | 2 = 10
   * logs as INFO, while 16 | 2 is dropped.
   */
  public static int logMask = 8;

  private UiLogger()
  {
  }
  
  public static UiLogger getInstance()
  {
    if(instance == null)
    {
      instance = new UiLogger();
    }
    return instance;
  }

  /**
   * Ignores the mask and always writes. Both who and t must be non-null.
   */
  public synchronized void logError(Object who, String method, Throwable t)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<ERROR><");
    buf.append(new Date().toString());
    buf.append("><");
    buf.append(who.getClass().getName());
    buf.append(":").append(method);
    buf.append("> ");
    buf.append(t.toString());
    buf.append("\n");
    t.printStackTrace();

    write(buf);
  }

  private void write(StringBuffer buf)
  {
    System.out.println(buf.toString());
  }

  public synchronized void log(int level,
                               String message)
  {
    // The low three bits hold the level (1 error, 2 info, 3 debug), the rest must match the mask
    if ((level & 0x07) <= 3 && (level & 0xf8) == logMask)
    {
      StringBuffer buf = new StringBuffer();

      // A level whose low bits are 0 also passes the filter above, and its line starts with the
      // date without a tag.
      switch (level & 0x0007)
      {
      case 1:
        buf.append("<ERROR><");
        break;
     
      case 2:
        buf.append("<INFO><");
        break;

      case 3:
        buf.append("<DEBUG><");
        break;
      }

      buf.append(new Date().toString());
      buf.append("> ");
      buf.append(message);
      buf.append("\n");

      write(buf);
    }
  }

}
