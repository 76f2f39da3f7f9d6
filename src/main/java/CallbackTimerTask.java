/*
 * A TimerTask that calls renderDetails on the ChannelInfoScreen it was built with each time its
 * timer runs it.
 */
import java.util.TimerTask;

class CallbackTimerTask extends TimerTask {
   private final ChannelInfoScreen owner;

   CallbackTimerTask(ChannelInfoScreen owner) {
      this.owner = owner;
   }

   public void run() {
      this.owner.renderDetails();
   }
}
