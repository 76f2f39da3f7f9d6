/*
 * Each time the timer fires, asks its MediaDisplayCanvas to reload its content, passing the
 * canvas's current fullScreen flag.
 */
import java.util.TimerTask;

class TimerCallbackTask extends TimerTask
{
    private final MediaDisplayCanvas owner;
    
    TimerCallbackTask(final MediaDisplayCanvas owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.owner.reloadContent(this.owner.fullScreen);
    }
}
