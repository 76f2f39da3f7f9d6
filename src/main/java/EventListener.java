/**
 * Callback contract for events, which may throw, and multi-value status updates.
 */
public interface EventListener {

    public void onEvent( int eventType, Object eventObj) throws Exception;
    public void onStatus( int status, long value, long extra, long m1, long m2, long m3 );
}
