import java.util.TimerTask;

class SyncTask extends TimerTask {

    private final long sinceMillis;
    private final ProgramCatalogueScreen owner;

    SyncTask(ProgramCatalogueScreen owner, long since) {
        this.owner = owner;
        sinceMillis = since;
    }

    public void run() {
        
        ProgramCatalogueScreen.setListState(owner, new Channel(ProgramCatalogueScreen.getCore(owner).getObject(1380L, sinceMillis)));
                
        owner.setBackground(ProgramCatalogueScreen.getListState(owner).getImage(), true);
        ProgramCatalogueScreen.loadMenus(owner);
        ProgramCatalogueScreen.reloadPrograms(owner);
    }
}
