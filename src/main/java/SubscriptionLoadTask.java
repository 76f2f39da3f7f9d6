import java.util.TimerTask;

class SubscriptionLoadTask extends TimerTask{
	
	private final SubscriptionListScreen screen;
	
	SubscriptionLoadTask(final SubscriptionListScreen screen)
	{
		this.screen = screen;
	}
	public void run()
	{
		SubscriptionListScreen.startLoading(this.screen);
		screen.display2.enqueue(new MediaEntry(null, -8));
	}
}
