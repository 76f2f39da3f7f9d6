/*
 * Formats log messages and writes them to the first available sink: the data output stream, then
 * the record store, then standard output. isLoggable gates every message by level. log can prefix
 * a level tag and the current date, and logError builds an error line from the source class, the
 * method name and the exception. close releases the stream, connection and record store, clearing
 * each reference so a repeated close does nothing.
 */
import javax.microedition.rms.RecordStoreException;

/**
 * Prints/dispatches log messages
 * from the system.
 */
public class Logger {
    public boolean isLoggable(int level) {
        // only levels up to -1 pass, so the standard levels 0..3 are not logged
        return level <= -1;
    }

    /**
     * logError is gated at level 1, the error level. It prints the stack trace before writing a
     * line such as <ERROR><date><SomeClass:method> followed by the exception's text.
     */
    public synchronized void logError(Object source, String method, Throwable e) {
        if (isLoggable(1)) {
            e.printStackTrace();
            StringBuffer out = new StringBuffer();
            out.append("<ERROR><");
            out.append(new java.util.Date());
            out.append("><");
            out.append(source.getClass().getName());
            out.append(":").append(method);
            out.append("> ");
            out.append(e);
            out.append("\n");
            write(out);
        }
    }

    public synchronized void log(int logLevel, String logString) {
        if (isLoggable(logLevel)) {
            StringBuffer out = new StringBuffer();
            // Only mode 0 adds the tag and date prefix; other modes write just the message. Levels
            // map 0 to TEST, 1 to ERROR, 2 to INFO and 3 to DEBUG, and any other level gets a bare
            // "<".
            if (mode == 0) {
                switch (logLevel) {
                    case 0:
                        out.append("<TEST><");
                        break;
                    case 3:
                        out.append("<DEBUG><");
                        break;
                    case 2:
                        out.append("<INFO><");
                        break;
                    case 1:
                        out.append("<ERROR><");
                        break;
                    default:
                        out.append("<");
                        break;
                }
                out.append(new java.util.Date());
                out.append("> ");
            }

            out.append(format(logString, mode));
            out.append("\n");
            write(out);
        }
    }

    /**
     * Returns the string unchanged for every mode.
     */
    private String format(String string, int mode) {
        return string;
    }

    public void close() {
        // Each resource is closed with its own handler, so a failure on one does not stop the
        // others from closing. Errors are ignored.
        if (null != stream) {
            try {
                stream.close();
            }
            catch (Exception e) {}
            stream = null;
        }
        if (null != con) {
            try {
                con.close();
            }
            catch (Exception e) {}
            con = null;
        }
        if (null != recordStore) {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException e) {}
            recordStore = null;
        }
    }

	   private void write(StringBuffer out) {
		   // The sinks are tried in priority order. A failed write is swallowed and the message is
		   // lost instead of falling through to the next sink. Bytes use the platform default
		   // encoding.
		   if (null != stream) {
			   try {
				   stream.write(out.toString().getBytes());
			   }
			   catch (Exception e) {;}
		   }
		   else if (null != recordStore) {
			   try {
				   byte [] record = out.toString().getBytes();
				   // Each message is added as its own record.
				   recordStore.addRecord(record, 0, record.length);
			   }
			   catch (Exception e) {}
		   }
		   else {
			   System.out.println(out.toString());
		   }

	   }
    private FileAccessor con;
    private java.io.DataOutputStream stream;
    private javax.microedition.rms.RecordStore recordStore;
    private int mode;

}
