class RepaintTask2 implements Runnable {

    private final SyncScheduler screen;

    RepaintTask2(SyncScheduler s) {
        this.screen = s;
    }

    public void run() {
        screen.owner.repaint();
    }

}
