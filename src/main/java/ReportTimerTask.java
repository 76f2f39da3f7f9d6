import java.util.TimerTask;

class ReportTimerTask extends TimerTask {

    public void run() {
        SessionManager.getInstance().reconnect();
    }

}
