import java.util.TimerTask;

class PollTask extends TimerTask {
    private final ChannelDetailScreen owner;

    PollTask(ChannelDetailScreen channelDetailScreen) {
        owner = channelDetailScreen;
    }

    public void run() {
        ChannelDetailScreen.applyPollResult(owner, ChannelDetailScreen.getPoller(owner).poll());
    }
}
