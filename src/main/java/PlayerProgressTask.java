/*
 * Timer task that copies the owner's video media time into its progress bar. It skips an unknown
 * time (-1) or an indeterminate bar and caps the position at the bar's total. Memory errors
 * trigger garbage collection, and other throwables are logged.
 */
import java.util.TimerTask;

class PlayerProgressTask extends TimerTask {

    private final MediaPlayerScreen owner;

    PlayerProgressTask(MediaPlayerScreen ref) {
        owner = ref;
    }

    public void run() {
        try {
            int position = owner.videoView.getMediaTime();
            if ((position != -1) && (!owner.progressBar.isIndeterminate())) {
                owner.progressBar.setPosition(Math.min(position,
                                                           owner.progressBar.getTotal()));
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Throwable other) {
            UiLogger.getInstance().log(3, other.toString());
        }
    }

}
