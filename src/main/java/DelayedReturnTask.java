import java.util.TimerTask;

class DelayedReturnTask extends TimerTask{
	
	private final FileSelector r;
	
	DelayedReturnTask(final FileSelector r)
	{
		this.r = r;
	}
	public void run()
	{
		r.returnToCallingScreen();
	}
}
