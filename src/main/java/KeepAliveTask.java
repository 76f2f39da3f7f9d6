import java.util.TimerTask;

class KeepAliveTask extends TimerTask{
	
	private final SubscriptionListScreen r;
	
	KeepAliveTask(final SubscriptionListScreen r)
	{
		this.r = r;
	}
	public void run()
	{
		this.r.loadSubscriptions();
		r.loader.enqueue(new MediaEntry(null, -8));
	}
}
