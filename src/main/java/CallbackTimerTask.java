import java.util.TimerTask;

class CallbackTimerTask extends TimerTask {
   private final ChannelDetailScreen2 owner;

   CallbackTimerTask(ChannelDetailScreen2 owner) {
      this.owner = owner;
   }

   public void run() {
      this.owner.renderDetails();
   }
}
