/**
 * A record of five string slots that start empty, of type 1400 and version 2. Slots 0 and 1 are
 * read as user name and email, and slot 2 holds a token with a setter and a presence check. Slots
 * 3 and 4 are created but have no accessors.
 */
public class UserSettings extends BaseRecord {
	
	/**
	 * Constructor, initializes all slot values
	 * 
	 */
	public UserSettings(long ownerId) {
		putElement(new StringProperty(0, ""));
		putElement(new StringProperty(1, ""));
		putElement(new StringProperty(2, ""));
		putElement(new StringProperty(3, ""));
		putElement(new StringProperty(4, ""));			
		
		// Runs after all five slots exist.
		initialize(-1, ownerId);
	}

	public UserSettings(CogObject item) {
		// Wraps an existing stored object without writing defaults.
		this.recordSet = item;
	}

	protected long getRecordType() {
		return 1400L;
	}

	protected long getClassVersion() {
		return 2L;
	}

	protected int getSlotCount() {
		// Must equal the five slots created in the first constructor.
		return 5;
	}
	
	protected long getInitialState() {
		return CogObject.STATE_IDLE;
	}
        
        public String getUserName() {
            return this.getString(0);
        }
        
        public String getEmail() { 
            return this.getString(1);
        }
        
        public void setToken(String token) {
            this.setString(2, token);
        }
        
        public boolean hasToken() {
            String token = getToken();
            // Both null and "" count as having no token.
            return (token != null && token.length() > 0);
        }
        
        public String getToken() { 
            return this.getString(2);
        }
}
