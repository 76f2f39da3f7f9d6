import java.util.TimerTask;

class SyncTask extends TimerTask {

    private final long sinceMillis;
    private final ProgramCatalogueScreen owner;

    SyncTask(ProgramCatalogueScreen owner, long since) {
        this.owner = owner;
        sinceMillis = since;
    }

    public void run() {
        
        owner.setListState(new Channel(owner.getCore().queryRecords(1380L, sinceMillis)));
                
        owner.showItemDetail(owner.getListState().getImage(), true);
        owner.loadMenus();
        owner.reloadPrograms();
    }
}
