import java.util.TimerTask;

/**
 * Timer task that reloads the content of its owning screen.
 * 
 */
class RefreshTask extends TimerTask {

	/** Screen for which this class is a task. */
	private final MediaDisplayCanvas owner;
	
	/**
	 * Creates a new instance of RefreshTask for the associated screen.
	 * @param owner The MediaDisplayCanvas this task is for.
	 */
	RefreshTask(MediaDisplayCanvas owner) {
		this.owner = owner;
	}
	
	/**
	 * Executes this task.  Runs this screen's <code>reloadContent()</code> method.
	 */
	public void run() {
		// Runs on the Timer's background thread, reading the owner's fullScreen flag afresh on
		// every run.
		owner.reloadContent(owner.fullScreen);
	}
}
