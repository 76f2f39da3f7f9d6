/*
 * Lets the user pick a storage location from two check-list options, stored as the values 10 and
 * 20 in session scratch slot 28. The constructor shows the saved value. Save stores the selection,
 * refreshes the previous settings screen and returns to it, while cancel returns without saving.
 */
import javax.microedition.lcdui.Command;

public class StorageLocationScreen extends ItemListScreen implements CommandHandler2 {
    private final ShoZu app;
    private final SessionManager session;
    private final FeedSettingsScreen screen;

    private CheckList choice;
    private Command saveCommand = null;
    private Command cancelCommand = null;

    /**
     * Constructs the Storage Location Screen
     */
    public StorageLocationScreen( FeedSettingsScreen previous ) {
        super( ShoZu.strings.getString("zucastsettings.storagelocation.label") );
        app = ShoZu.getInstance();
        session = SessionManager.getInstance();

        screen = previous;

        // Commands must exist before buildUi() adds them, and buildUi() must create the check list
        // before selectOption() marks an entry.
        initCommands();
        buildUi();

        long currentStorageLocation = loadSavedLocation();
        selectOption( (int)currentStorageLocation );
    }
    
    /**
     * Initialise the Commands
     */
    private void initCommands() {
    	removeExtraCommand();
        saveCommand = DeviceInfo.createItemCommandFor( "zucast.save.opt" );
        cancelCommand = DeviceInfo.createCancelCommandDefault();
    }

    /**
     * Populate the UI
     */
    private void buildUi() {
        clearItems();

        String[] options = new String[]{ optionLabel( 10 ),
        		optionLabel( 20 ) };
        int choiceType = 1;
        choice = new CheckList( "", options, this, choiceType );
        addSpacer();
        addItems( choice );
        addCommand2( saveCommand );
        addCommand2( cancelCommand );
    }

    /* (non-Javadoc)
     * @see CommandHandler#commandAction(javax.microedition.lcdui.Command, boolean, AppScreen)
     */
    public void handleCommand( Command cmd, boolean goingBack, Screen prevScreen ) {
        if( cmd == saveCommand ) {
	        saveLocation( selectedOption() );
	        screen.refresh();
	        app.showScreen( screen );
        } else if( cmd == cancelCommand ) {
       		app.showScreen( screen );
        }
    }
    
    private void selectOption( int id )
    {
        switch( id )
        {
        case 10:
        	choice.setSelected( 0, true );
        	break;
        // A stored 0 is also what loadSavedLocation() returns when reading fails, so a failed read
        // shows the second option as selected.
        case 0: // not chosen yet: downloads go to the memory card (ConnectionFactory.getStorageDir)
        case 20:
        	choice.setSelected( 1, true );
        	break;
        }
    }
    
    private int selectedOption()
    {
        if( choice.isSelected( 0 ) ) return 10;
        if( choice.isSelected( 1 ) ) return 20;
        // Returns 0 when no entry is selected, and that 0 is saved as-is.
        return 0;
    }
    
    public static String optionLabel( int val ) {
    	switch( val ) {
    	case 10:
    		return ShoZu.strings.getString( "storagelocation.phonememory" );
    	case 20:
    		return ShoZu.strings.getString( "storagelocation.memorycard" );
    	}
    	// Any value other than 10 or 20 gets an empty label.
    	return "";
    }

    private void saveLocation( long val )
    {
    	try {
    		// Errors are only logged, so the screen still refreshes and closes even when the save
    		// fails.
    		session.setScratchLong( 28, val );
    	} catch (Exception e) {
    		SessionManager.getLogger().logError(this, "setSavedStorageLocation()", e);
    	}
    }

    public static long loadSavedLocation() {
    	long val = 0;
    	try {
    		val = SessionManager.getInstance().getScratchLong( 28 );
    	} catch (Exception e) {
    		SessionManager.getLogger().logError( StorageLocationScreen.class, "getSavedStorageLocation()", e );
    	}
    	return val;
    }
}
