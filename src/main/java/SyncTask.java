/*
 * A TimerTask that fetches core object 1380 with the stored millisecond value into the owner's
 * listState before setting the background, commands and programs.
 */
import java.util.TimerTask;

class SyncTask extends TimerTask {

    private final long sinceMillis;
    private final ProgramCatalogueScreen owner;

    SyncTask(ProgramCatalogueScreen owner, long since) {
        this.owner = owner;
        sinceMillis = since;
    }

    public void run() {
        
        owner.listState = new Channel(owner.core.getObject(1380L, sinceMillis));
                
        owner.setBackground(owner.listState.getImage(), true);
        owner.createCommands();
        owner.loadPrograms();
    }
}
