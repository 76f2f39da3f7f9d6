import java.util.TimerTask;

class PollTask extends TimerTask {
    private final ChannelDetailScreen owner;

    PollTask(ChannelDetailScreen channelDetailScreen) {
        owner = channelDetailScreen;
    }

    public void run() {
        ChannelDetailScreen.loadItems(owner, ChannelDetailScreen.getParentFeed(owner).snapshot());
    }
}
