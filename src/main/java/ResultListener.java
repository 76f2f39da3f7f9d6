/**
 * Callback that receives an outcome flag and an untyped payload through onResult.
 */
public interface ResultListener {

  void onResult(boolean ok, Object data);
}
