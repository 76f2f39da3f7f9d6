/*
 * Timer task that repaints the progress item's owner when one is set. Memory errors trigger
 * garbage collection, and other throwables are logged at level 3.
 */
import java.util.TimerTask;

class RepaintTask extends TimerTask {

    private final ProgressItem canvas;

    RepaintTask(ProgressItem canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            if (canvas.owner != null) {
                canvas.owner.repaint();
            }
        }
        catch (java.lang.OutOfMemoryError e) {
            System.gc();
        }
        catch (Throwable e) {
            UiLogger.getInstance().log(3, e.toString());
        }
    }
}
