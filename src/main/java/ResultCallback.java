/**
 * Callback for a finished task with data and a type code, for a string result, or for a cancel.
 */
public interface ResultCallback {
    void onTaskDone(Object data, int type);

    void onResult(String asset, int backgroundMode);

    void onCancel();
}
