/*
 * Calls finish on the given splash canvas when run, then cancels itself.
 */
import java.util.TimerTask;

class DelayedCallTask extends TimerTask {
	
	private final SplashCanvas task;
	
	DelayedCallTask(SplashCanvas task) {
		this.task = task;
	}

	public void run() {
		task.finish();
		cancel();
	}
}
