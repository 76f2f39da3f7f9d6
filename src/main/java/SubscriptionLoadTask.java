import java.util.TimerTask;

class SubscriptionLoadTask extends TimerTask{
	
	private final SubscriptionListScreen r;
	
	SubscriptionLoadTask(final SubscriptionListScreen r)
	{
		this.r = r;
	}
	public void run()
	{
		SubscriptionListScreen.startLoading(this.r);
		r.display2.enqueue(new MediaEntry(null, -8));
	}
}
