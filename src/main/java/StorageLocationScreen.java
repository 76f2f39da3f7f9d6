import javax.microedition.lcdui.Command;

public class StorageLocationScreen extends FormScreen implements CommandHandler {
    private final ShoZu app;
    private final Session session;
    private final SettingsScreen screen;

    private ChoiceItem choice;
    private Command saveCommand = null;
    private Command cancelCommand = null;

    /**
     * Constructs the Storage Location Screen
     */
    public StorageLocationScreen( SettingsScreen previous ) {
        super( ShoZu.strings.get("zucastsettings.storagelocation.label") );
        app = ShoZu.getInstance();
        session = Session.getInstance();

        screen = previous;

        initCommands();
        buildUi();

        long currentStorageLocation = loadSavedLocation();
        selectOption( (int)currentStorageLocation );
    }
    
    /**
     * Initialise the Commands
     */
    private void initCommands() {
    	resetLayout();
        saveCommand = UiFactory.createCommand( "zucast.save.opt" );
        cancelCommand = UiFactory.createCancelCommand();
    }

    /**
     * Populate the UI
     */
    private void buildUi() {
        clearItems();

        String[] options = new String[]{ optionLabel( 10 ),
        		optionLabel( 20 ) };
        int choiceType = 1;
        choice = new ChoiceItem( "", options, this, choiceType );
        addSpacer();
        appendItem( choice );
        addMenuCommand( saveCommand );
        addMenuCommand( cancelCommand );
    }

    /* (non-Javadoc)
     * @see CommandHandler#commandAction(javax.microedition.lcdui.Command, boolean, AppScreen)
     */
    public void commandAction( Command cmd, boolean goingBack, AppScreen prevScreen ) {
        if( cmd == saveCommand ) {
	        saveLocation( (long)selectedOption() );
	        screen.refresh();
	        app.show( screen );
        } else if( cmd == cancelCommand ) {
       		app.show( screen );
        }
    }
    
    private void selectOption( int id )
    {
        switch( id )
        {
        case 10:
        	choice.setSelected( 0, true );
        	break;
        case 20:
        	choice.setSelected( 1, true );
        	break;
        }
    }
    
    private int selectedOption()
    {
        if( choice.isSelected( 0 ) ) return 10;
        if( choice.isSelected( 1 ) ) return 20;
        return 0;
    }
    
    public static String optionLabel( int val ) {
    	switch( val ) {
    	case 10:
    		return ShoZu.strings.get( "storagelocation.phonememory" );
    	case 20:
    		return ShoZu.strings.get( "storagelocation.memorycard" );
    	}
    	return "";
    }

    private void saveLocation( long val )
    {
    	try {
    		session.setLong( 28, val );
    	} catch (Exception e) {
    		Session.getLog().logError(this, "setSavedStorageLocation()", e);
    	}
    }

    public static long loadSavedLocation() {
    	long val = 0;
    	try {
    		val = Session.getInstance().getLong( 28 );
    	} catch (Exception e) {
    		Session.getLog().logError( StorageLocationScreen.class, "getSavedStorageLocation()", e );
    	}
    	return val;
    }
}
