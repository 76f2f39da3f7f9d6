import java.util.TimerTask;

class PollTask2 extends TimerTask{
	
	private final FileSelector r;
	
	PollTask2(final FileSelector r)
	{
		this.r = r;
	}
	public void run()
	{
		r.returnToCallingScreen();
	}
}
