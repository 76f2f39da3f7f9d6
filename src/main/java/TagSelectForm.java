import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The Tag selection form listing tags and allows selection of one or more of
 * them.
 */
public class TagSelectForm extends ItemListScreen {

    // commands

    private final Command okCommand = new Command(ShoZu.strings.getString("ok"), Command.ITEM, 1);

    private final Command cancelCommand = new Command(ShoZu.strings.getString("cancel"), Command.CANCEL, 1);

    // state
    private CheckList tagList;

    private ResultCallback callback = null;
    private int mode = 0;

    /**
     * <p>
     * Constructor.
     * </p>
     *
     * @param title      form title
     * @param callback   receives the selected tags
     * @param mode       value passed back to the callback
     */
    public TagSelectForm(String title, ResultCallback callback,
                         int mode) {
        super(title);
        this.callback = callback;
        this.mode = mode;
        this.autoRepaint = false;
        addCommand2(cancelCommand);
    }

    /**
     * <p>
     * Show the list of tags.
     * </p>
     */
    public void showTags() {
        clearItems();
        // The tags are one comma-separated string; null gives an empty list.
        final String tags = readTags();

        // create String[] of tags for display
        final Vector formattedTags = new Vector();

        if (tags != null) {
            int index = 0;
            // "a,b" gives "a" and "b"; "a,,b" keeps an empty middle tag. A trailing comma adds no
            // empty entry, but a leading one does.
            while (index < tags.length()) {
                int commaIx = tags.indexOf(',', index);
                if (commaIx == -1) {
                    commaIx = tags.length();
                }

                formattedTags.addElement(tags.substring(index, commaIx));
                index = commaIx + 1;
            }
        }

        final String[] t = new String[formattedTags.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = (String) formattedTags.elementAt(i);
        }

        tagList = new CheckList("", t, this);

        addItems(tagList);
        // OK is offered only when there are items, so tagList is always set when OK arrives.
        if (getItemCount() > 0)
            addCommand2(okCommand);
        else
            removeCommand(okCommand);
    }

    /**
     * <p>
     * Whether any tags are available.
     * </p>
     *
     * @param controller
     *            unused
     */
    public static boolean hasTags(SessionManager controller) {

        // controller is unused; true only for a non-null, non-empty string.
        final String tags = readTags();
        return tags != null && tags.length() > 0;

    }

    private static String readTags() {
        String tags = null;

        try {
            // Any exception is logged and gives null.
            tags = SessionManager.getInstance().getScratchString(3);
        } catch (Exception e) {
            SessionManager.getLogger().logError(TagSelectForm.class, "displayTags", e);
        }

        return tags;

    }


    /**
     * <p>
     * Command listener.
     * </p>
     *
     * @param command
     *            command
     * @param first
     *            unused
     * @param screen
     *            originating screen
     */
    public void handleCommand(Command command, boolean first, Screen screen) {
        // Selected labels are joined with commas, the same form showTags splits.
        if (command == okCommand) {
            final StringBuffer tags = new StringBuffer();
            final String[] selTags = tagList.getSelectedLabels();
            for (int i = 0; i < selTags.length; i++) {
                if (i > 0) {
                    tags.append(",");
                }

                tags.append(selTags[i]);
            }
            callback.onResult(tags.toString(), mode);
        } else if (command == cancelCommand) {
            // Cancel and OK with nothing selected both report an empty string.
            callback.onResult("", mode);
        }

    }
}
