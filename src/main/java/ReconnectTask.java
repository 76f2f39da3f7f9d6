/*
 * Timer task that asks the SessionManager singleton to reconnect each time it runs.
 */
import java.util.TimerTask;

class ReconnectTask extends TimerTask {

    public void run() {
        SessionManager.getInstance().reconnect();
    }

}
