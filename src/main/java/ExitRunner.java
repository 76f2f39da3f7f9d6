/**
 * Cleans up the app, then tells the platform it is destroyed.
 */
class ExitRunner implements Runnable {

    private final ShoZu app;

    ExitRunner(ShoZu app) {
        this.app = app;
    }

    public void run() {
        app.cleanUp();
        app.notifyDestroyed();
    }
}
