/**
 * Callback that receives a result's flags, id, action type and string arguments.
 */
public interface ResultListener2 {

    void onResult(long flags, long id, long actionType, String[] args);
}
