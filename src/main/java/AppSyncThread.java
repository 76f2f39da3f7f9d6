/**
 * Thread whose run asks the stored app to open screen 6.
 */
class AppSyncThread extends Thread {

    private final ShoZu app;

    AppSyncThread(ShoZu app) {
        this.app = app;
    }

    public void run() {
        app.openScreen(6, false);
    }

}
