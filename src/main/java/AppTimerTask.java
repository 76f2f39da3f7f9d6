/*
 * Timer task that calls setUp on the given ShoZu app each time it runs.
 */
import java.util.TimerTask;

class AppTimerTask extends TimerTask {

    private final ShoZu app;

    AppTimerTask(ShoZu app) {
        this.app = app;
    }

    public void run() {
        app.setUp();
    }
}
