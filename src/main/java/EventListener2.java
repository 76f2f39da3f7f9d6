public interface EventListener2
{
	public void onEvent(int type, Object param, Object data);
	public void onEvent2(int type, Object param);
}
