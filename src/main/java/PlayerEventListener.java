/**
 * Receives player events; the meaning of eventType and eventSource is set by the sender.
 */
public interface PlayerEventListener
{
   public void onEvent(int eventType, Object eventSource);
}
