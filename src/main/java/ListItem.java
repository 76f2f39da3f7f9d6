/*
 * Base class for actions built from XML elements. createItem reads the "label" and numeric "type"
 * children and returns the matching subclass. It returns null for a null element or an unknown
 * type. Static helpers read a child's text, number, digit code or file-pointer index, and each
 * falls back to a default when the child is absent. Subclasses implement onDispatch; CallItem, for
 * example, records the dispatch ids through setArgs and then reports to the parent. promptAccount
 * returns a stored token or asks the user for one.
 */
import java.util.Hashtable;

public abstract class ListItem implements DeferredHandler
{
    /**
     * Each entry maps a key name to the same string, so a lookup returns the key when it is known
     * and null otherwise.
     */
    public static Hashtable knownKeys;
    protected ResultListener2 parent;
    protected ItemSource owner;
    protected String label;
    protected String[] args;
    protected long flags;
    
    static {
        (ListItem.knownKeys = new Hashtable()).put("type", "type");
        ListItem.knownKeys.put("label", "label");
        ListItem.knownKeys.put("splashfile", "splashfile");
        ListItem.knownKeys.put("channel", "channel");
        ListItem.knownKeys.put("message", "message");
        ListItem.knownKeys.put("number", "number");
        ListItem.knownKeys.put("actionkey", "actionkey");
        ListItem.knownKeys.put("actionindex", "actionindex");
        ListItem.knownKeys.put("audiofile", "audiofile");
        ListItem.knownKeys.put("url", "url");
    }
    
    public static ListItem createItem(final ResultListener2 listener, final ItemSource itemSource, final XmlElement el, final FilePointer[] array) {
        if (el == null) {
            return null;
        }
        final String s = readString(el, "label");
        // A missing or non-numeric type reads as -1 and falls to default, which returns null. Type
        // 2, for example, builds a CallItem.
        switch (readInt(el, "type")) {
            case 0: {
                return new SplashAction(listener, itemSource, s, el, array);
            }
            case 1: {
                return new UrlAction(listener, itemSource, s, el);
            }
            case 2: {
                return new CallItem(listener, itemSource, s, el);
            }
            case 3: {
                return new ChannelSubscribeItem(listener, itemSource, s, el);
            }
            case 4: {
                return new EmailSender(listener, itemSource, s, el);
            }
            case 5: {
                return new MoreInfoRequest(listener, itemSource, s, el);
            }
            case 6: {
                return new AudioAction(listener, itemSource, s, el, array);
            }
            case 7: {
                return new AudioFileAction(listener, itemSource, s, el, array);
            }
            case 8: {
                return new VideoAction(listener, itemSource, s, el, array);
            }
            case 9: {
                return new DestinationItem(listener, itemSource, s, el, array);
            }
            default: {
                return null;
            }
        }
    }
    
    protected static String readString(final XmlElement xmlElement, final String key) {
        String value = null;
        // The result is null when the child is absent, so a subclass such as CallItem can end up
        // holding a null value.
        final XmlElement child = xmlElement.findChild(key);
        if (child != null) {
            value = child.getValue();
        }
        return value;
    }
    
    protected static int readInt(final XmlElement xmlElement, final String s) {
        // The long is narrowed by a plain cast, so values outside the int range wrap around.
        return (int)readLong(xmlElement, s);
    }
    
    protected static long readLong(final XmlElement xmlElement, final String s) {
        // The result is -1 both when the child is missing and when its text fails to parse. A
        // parse failure is only logged.
        long long1 = -1L;
        final XmlElement child = xmlElement.findChild(s);
        if (child != null) {
            try {
                long1 = child.getValueAsLong();
            }
            catch (NumberFormatException ex) {
                // The class object is looked up by name once and cached in loadedClass for later
                // log calls.
                SessionManager.getLogger().logError((ListItem.loadedClass == null) ? (ListItem.loadedClass = classForName("jc")) : ListItem.loadedClass, "parseLong", ex);
            }
        }
        return long1;
    }
    
    // Maps a single digit to its key code; 8 when the child is missing or not a digit.
    protected static int readDigitCode(final XmlElement xmlElement, final String s) {
        // Only an exact one-character match counts. "7" gives 55, while "07" or "a" leaves 8.
        int n = 8;
        final XmlElement child = xmlElement.findChild(s);
        if (child != null) {
            final String value = child.getValue();
            if ("0".equals(value)) {
                n = 48;
            }
            else if ("1".equals(value)) {
                n = 49;
            }
            else if ("2".equals(value)) {
                n = 50;
            }
            else if ("3".equals(value)) {
                n = 51;
            }
            else if ("4".equals(value)) {
                n = 52;
            }
            else if ("5".equals(value)) {
                n = 53;
            }
            else if ("6".equals(value)) {
                n = 54;
            }
            else if ("7".equals(value)) {
                n = 55;
            }
            else if ("8".equals(value)) {
                n = 56;
            }
            else if ("9".equals(value)) {
                n = 57;
            }
        }
        return n;
    }
    
    protected static FilePointer readItem(final XmlElement xmlElement, final String s, final FilePointer[] array) {
        FilePointer filePointer = null;
        final XmlElement child = xmlElement.findChild(s);
        if (child != null) {
            // The value is narrowed to int and then bounds-checked, so a negative or too-large
            // index returns null. Unlike readLong, this method does not catch a parse exception.
            final int value = (int)child.getValueAsLong();
            if (0 <= value && value < array.length) {
                filePointer = array[value];
            }
        }
        return filePointer;
    }
    
    public ListItem(final ResultListener2 parent, final ItemSource owner, final String label) {
        super();
        this.parent = parent;
        this.owner = owner;
        this.label = label;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    public abstract void onDispatch(final long n, final long n2, final long n3);
    
    // Reserves the argument slots; the leading slots hold ids depending on the dispatch kind.
    protected void setArgs(final long flags, final long n, final long n2, final int n3) {
        this.flags = flags;
        // Example: flags 4 with n=10, n2=20 and n3=1 gives {"10","20",null}. Flags 2 or 8 with
        // n=10 puts "10" in slot 0. Flags 1 gives n3 empty slots. Any other flags keep the
        // previous args.
        if (flags == 1L) {
            this.args = new String[n3];
        }
        else if (flags != 8L && flags != 2L) {
            if (flags == 4L) {
                (this.args = new String[n3 + 2])[0] = Long.toString(n);
                this.args[1] = Long.toString(n2);
            }
        }
        else {
            (this.args = new String[n3 + 1])[0] = Long.toString(n);
        }
    }
    
    protected String promptAccount() {
        final SessionManager instance = SessionManager.getInstance();
        // When no object of type 1400 exists, the method logs and returns null without opening any
        // screen.
        final CogObject account = instance.getFirstObject(1400L);
        if (account == null) {
            SessionManager.getLogger().log(1, "Account details missing");
            return null;
        }
        final ShoZu instance2 = ShoZu.getInstance();
        final UserSettings userSettings = new UserSettings(account);
        // The prompt appears only when no token is stored. Its answer is saved and queued as a
        // DataEvent of type 5 only when isAnswered is true.
        if (!userSettings.hasToken()) {
            final EmailScreen emailScreen = (EmailScreen)instance2.openScreen(22, false);
            emailScreen.setOkLabel("ok");
            emailScreen.setCancelLabel("cancel");
            emailScreen.buildForm(null);
            if (emailScreen.isAnswered()) {
                userSettings.setToken(emailScreen.getEmail());
                instance.enqueue(new DataEvent(5, userSettings.toRecord()));
            }
        }
        // If the prompt was not answered, this still returns getToken from the unchanged settings.
        return userSettings.getToken();
    }
    
    static Class loadedClass;
    
    static Class classForName(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            // Turns the checked exception into a NoClassDefFoundError with the same message, so
            // callers need no handler.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
