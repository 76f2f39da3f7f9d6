/**
 * Sleeps about 50 milliseconds on the running thread, then asks its SyncScheduler to repaint. An
 * interrupt only cuts the wait short.
 */
class DelayedRunnable implements Runnable
{
    private final SyncScheduler owner;
    
    DelayedRunnable(final SyncScheduler owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        try {
            Thread.sleep(50L);
        }
        catch (InterruptedException ex) {}
        this.owner.requestRepaint();
    }
}
