/*
 * Timer task that loads the screen's subscriptions, then queues a marker entry on its loader.
 */
import java.util.TimerTask;

class SubscriptionLoadTask extends TimerTask{
	
	private final SubscriptionListScreen screen;
	
	SubscriptionLoadTask(final SubscriptionListScreen screen)
	{
		this.screen = screen;
	}
	public void run()
	{
		this.screen.loadSubscriptions();
		screen.loader.enqueue(new MediaEntry(null, -8));
	}
}
