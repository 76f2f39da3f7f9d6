import java.util.TimerTask;

class PlayerProgressTask extends TimerTask {

    private final MediaPlayerScreen owner;

    PlayerProgressTask(MediaPlayerScreen ref) {
        owner = ref;
    }

    public void run() {
        try {
            int position = MediaPlayerScreen.getVideoView(owner).getMediaTime();
            if ((position != -1) && (!MediaPlayerScreen.getProgressBar(owner).isIndeterminate())) {
                MediaPlayerScreen.getProgressBar(owner).setPosition(Math.min(position,
                                                           MediaPlayerScreen.getProgressBar(owner).getTotal()));
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Throwable other) {
            UiLogger.getInstance().log(3, other.toString());
        }
    }

}
