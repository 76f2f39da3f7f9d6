/*
 * A TimerTask that calls setSkipNext(true) on its scheduler and then setExpanded with the stored
 * flag and 0, in that order.
 */
import java.util.TimerTask;

class DelayedSyncTask extends TimerTask {

    private final boolean enabled;
    private final SyncScheduler owner;
    
    DelayedSyncTask(SyncScheduler owner, boolean active) {
        this.owner = owner;
        this.enabled = active;
    }

    public void run() {

        owner.setSkipNext(true);

        owner.setExpanded(enabled, 0);
    }
}
