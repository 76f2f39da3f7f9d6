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
        MediaDisplayCanvas.reloadContent(this.owner, MediaDisplayCanvas.getFullScreenFlag(this.owner));
    }
}
