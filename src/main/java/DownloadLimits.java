/*
 * Screen with an On/Off choice for the transfer limit, stored in scratch slot 23 of the session
 * store as 1 for on and 0 for off. It preselects the stored value. Save writes the checked choice
 * back, and both Save and Back then return to the transfer limit menu that opened it. That menu
 * also calls isLimitEnabled to show Yes or No.
 */
import javax.microedition.lcdui.Command;

public class DownloadLimits extends ItemListScreen implements CommandHandler2 {
    private ShoZu app = null;
    private SessionManager settingsStore = null;
    private TransferLimitMenu parent = null;
    private CheckList limitChoice;
    private Command saveCommand = null;
    private Command backCommand3 = null;
    
    public DownloadLimits(TransferLimitMenu parent) {
    	super(ShoZu.strings.getString("transferlimit.title"));
        this.app = ShoZu.getInstance(); 
        
        this.settingsStore = SessionManager.getInstance();
        this.parent = parent;
        buildCommands();
        buildItems();
    }
    
    //region initialization
    private void buildCommands() {
    	removeExtraCommand();
        saveCommand = DeviceInfo.createItemCommandFor("zucast.save.opt");
        backCommand3 = DeviceInfo.createBackCommand();
    }

    private void buildItems()
    {
    	clearItems();
    	addCommand2(saveCommand);
        addCommand2(backCommand3);
        
        String[] topic = new String[]{"On","Off"};
        
        limitChoice = new CheckList(ShoZu.strings.getString("limittransfer.bodytext"), topic, this, 1);
        // Index 0 is On and index 1 is Off, matching the order of topic.
        limitChoice.setSelected(getCurrentChoice(),true);
        addSpacer();
        addItems(limitChoice);
    }
    
    private int getCurrentChoice()
    {
    	if(isLimitEnabled(settingsStore)) return 0;
    	return 1;
    }
    
    //endregion
    
    //region UI request handling
    public void handleCommand(Command c, boolean selected, Screen s) {
        if (c == saveCommand) {
        	saveSettings();
        	app.showScreen(parent);
        } else if (c == backCommand3) {
        	app.showScreen(parent);
        }
    }
    
	public static boolean isLimitEnabled(SessionManager sm)
	{
		boolean enabled = false;
		try
		{
			long val = sm.getScratchLong(23);
			// Only exactly 1 counts as enabled; a missing value or any exception reads as
			// disabled.
			if(val == 1L) enabled = true;
		}catch(Exception e)
		{
			//do nothing
		}
		return enabled;
	}
    
    private void saveSettings() {
    	int[] selected = limitChoice.getSelectedIndexes();
    	if(selected.length > 0)
    	{
	    	// Each checked index writes the slot, so if several are checked the last one decides.
	    	for(int i=0;i<selected.length;i++)
	    	{
	    		int j = selected[i];
	    		if(j == 0)
	    		{
	    			try
	    			{
	    				settingsStore.setScratchLong(23, 1L);
	    			}catch(Exception e)
	    			{
	    				// A failure to enable is logged, while a failure to disable, below, is
	    				// dropped.
	    				SessionManager.getLogger().logError(DownloadLimits.class,
								"saveSettings()", e);
	    			}
	    		}else
	    		{
	    			try
	    			{
	    				settingsStore.setScratchLong(23, 0L);
	    			}catch(Exception e)
	    			{
	    				//ignore this error
	    			}
	    		}
	    		
	    		
	    	}
    	}
	}
	
	//endregion
}
