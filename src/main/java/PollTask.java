/*
 * Timer task that, each time it runs, reloads its ChannelDetailScreen from a snapshot of that
 * screen's parent feed.
 */
import java.util.TimerTask;

class PollTask extends TimerTask {
    private final ChannelDetailScreen owner;

    PollTask(ChannelDetailScreen channelDetailScreen) {
        owner = channelDetailScreen;
    }

    public void run() {
        owner.loadItems(owner.parentFeed.snapshot());
    }
}
