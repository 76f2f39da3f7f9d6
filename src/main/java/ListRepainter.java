/**
 * Runnable that asks the given SyncScheduler's owner to repaint each time it runs.
 */
class ListRepainter implements Runnable {

    private final SyncScheduler screen;

    ListRepainter(SyncScheduler s) {
        this.screen = s;
    }

    public void run() {
        screen.owner.repaint();
    }

}
