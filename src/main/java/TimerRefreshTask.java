/*
 * Timer task that resumes the given PersistentEventQueue each time it runs.
 */
import java.util.TimerTask;

final class TimerRefreshTask extends TimerTask {
    PersistentEventQueue target = null;

    TimerRefreshTask(PersistentEventQueue queue) {
        target = queue;
    }

    public void run() {
        target.resume();
    }
}
