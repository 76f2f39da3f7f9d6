/*
 * Timer task that sends the file selector back to its calling screen.
 */
import java.util.TimerTask;

class DelayedReturnTask extends TimerTask{
	
	private final FileSelector screen;
	
	DelayedReturnTask(final FileSelector screen)
	{
		this.screen = screen;
	}
	public void run()
	{
		screen.returnToCallingScreen();
	}
}
