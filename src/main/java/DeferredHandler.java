/**
 * Interface that marks handlers for tasks that allow execution to be deferred.
 *
 */
public interface DeferredHandler
{
    /**
     * Receives flags, status and sender id when a deferred task is dispatched.
     */
    void onDispatch(long flags, long status, long senderId);
}
