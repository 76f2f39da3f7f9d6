/**
 * Callback for typed events, with or without an extra data object.
 */
public interface EventListener2
{
	public void onEvent(int type, Object param, Object data);
	public void onValueEvent(int type, Object param);
}
