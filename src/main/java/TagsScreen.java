/*
 * Edits a list of tags shown as items of a grid list and reports them through a ResultCallback.
 * The menu tree built in the constructor is adjusted in confirmMenu each time the menu is
 * confirmed. onMenuAction opens text boxes or forms that call back into the string onResult with
 * an edit mode. Done sends all labels joined by commas with code 300, and cancel sends an empty
 * string with code 301. Each added or renamed tag is also put first in scratch string 3 of the
 * SessionManager, followed by up to nine stored entries.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public class TagsScreen extends GridList implements MenuListener, ResultListener, ResultCallback {

private final Command doneCommand = DeviceInfo.createOkCommand();

private ShoZu app;

private MenuCommand root         = null;
private MenuCommand addNew       = null;
private MenuCommand editItem     = null;
private MenuCommand remItem      = null;
private MenuCommand navigateItem = null;

private SessionManager store     = null;

ResultCallback callback = null;

public TagsScreen(String title, ResultCallback callback, long fww)  {
    super(DeviceInfo.localize("tagstitle"), 8, 1);
    app = ShoZu.getInstance();
    store = SessionManager.getInstance();
    this.callback = callback;

	markItems = false;
    root = new MenuCommand(this, ShoZu.strings.getString("mainm"), null);

    addCommand2(doneCommand);

    // Add new tag item
    MenuCommand tempCmd = new MenuCommand(1, null, ShoZu.strings.getString("addnt"), this);
    root.addChild(tempCmd);

    // addNew, editItem and remItem are only created here; confirmMenu inserts or removes them
    // depending on the current state.
    addNew = new MenuCommand(2, null, ShoZu.strings.getString("addr"), this);

    editItem = new MenuCommand(3, null, ShoZu.strings.getString("edit"), this);

    remItem = new MenuCommand(4, null, ShoZu.strings.getString("remove"), this);

    root.addChild(new MenuCommand(5, null, ShoZu.strings.getString("cancel"), this));

    // Add Navigate submenu
    MenuCommand subMenu = new MenuCommand(root, "subMenu", null);
    navigateItem = new MenuCommand2(1102, null);
    subMenu.addChild(navigateItem);
    subMenu.addChild(new MenuCommand2(1103, null));
    subMenu.addChild(new MenuCommand2(1104, null));
    subMenu.addChild(new MenuCommand2(1, 1105, this));
    subMenu.addChild(new MenuCommand2(2, 1106, null));
    // Add Navigate submenu to main menu
    tempCmd = new MenuCommand(6, null, ShoZu.strings.getString("menu.goto"), subMenu);
    root.insertChild(tempCmd);

    // Add exit item
    tempCmd  = new MenuCommand(7, 1107, null, ShoZu.strings.getString("exit"), this);
    root.addChild(tempCmd);

    // Set the root item
    setMenu(root);
	addressForm = new TagSelectForm(ShoZu.strings.getString("addrtitle"), this, 2);
}

public void confirmMenu() {
    StatusScreen.getInstance().updateSummary(navigateItem);

    // Adding from stored tags is offered only when TagSelectForm finds tags in the store.
    if (TagSelectForm.hasTags(store))
        root.insertChild(addNew);
    else
        root.removeChild(addNew);

    // Edit and remove act on the selected item, so they are offered only while at least one item
    // exists.
    if (getItemCount() == 0) {
        root.removeChild(editItem);
        root.removeChild(remItem);
    } else {
        root.insertChild(editItem);
        root.insertChild(remItem);
    }
    // The superclass confirms the menu only after the entries have been adjusted.
    super.confirmMenu();
}

public void addTags(String tags) {
    // addTags replaces all items, and duplicates in the input are kept because noDups is false.
    clearItems();
    addTagsList(tags, false);
} // addTags

private final boolean containsTag(String s) {
    int gsz = getItemCount();
    for (int i = 0; i < gsz; i++) {
        if (getItemLabel(i).equals(s))
            return true;
    }
    return false;
}

private void addTagsList(String tags, boolean noDups) {
    Object tmpItem = null;
    int tagStart = 0, tagEnd = 0;
    // Tags are split on commas. "a,,b" gives "a", "" and "b", while a trailing comma in "a," ends
    // the loop without adding an empty tag. Empty input adds nothing.
    while (tagStart < tags.length()) {
        tagEnd = tags.indexOf(',', tagStart);
        if (tagEnd == -1) {
            tagEnd = tags.length();
        }
        String tag = tags.substring(tagStart, tagEnd);
        // With noDups, each tag is checked against the current labels, including those added
        // earlier in this same call.
        if ( !noDups || !containsTag(tag)) {
            MediaListItem nuItem = new MediaListItem(tag, 1);
            nuItem.setUseExtension(false);
            addItem(nuItem);
        }
        tagStart = tagEnd + 1;
    }
    // The last item is selected, so after a merge the selection moves to the end of the list.
    if (getItemCount() > 0)
        setSelectedIndex(getItemCount() - 1);
} // addTagsList

// Interface MenuListener

/**
 * Handles menu commands.
 *
 * @param elem     An MenuCommand menu/item object
 */
public void onMenuAction(MenuCommand elem) {
    // Commands are matched by their localized text, so the "addnt", "edit", "remove", "addr" and
    // "cancel" strings must differ. The last two branches match by position instead.
    if (elem.getText().equals(ShoZu.strings.getString("addnt"))) {
        // The final argument is the edit mode that the text box passes back to onResult: 0 adds a
        // tag, 1 edits the selected one.
        EditTextBox titleForm = new EditTextBox(ShoZu.strings.getString("addnttitle"), "", this,
                                    0);
        MainCanvas.getDisplay().setCurrent(titleForm);
    } else if (elem.getText().equals(ShoZu.strings.getString("edit"))) {
        EditTextBox titleForm = new EditTextBox(ShoZu.strings.getString("edittagtitle"),
                                    getItemLabel(getSelectedIndex()), this,
                                    1);
        MainCanvas.getDisplay().setCurrent(titleForm);
    } else if (elem.getText().equals(ShoZu.strings.getString("remove"))) {
        ShareForm delForm = new ShareForm();
        delForm.setup(
            null, this, "",
            ShoZu.strings.format("tagremovewarn",
                              new String[] { getItemLabel(getSelectedIndex()) }, new int[0]),
            null,
            null,
            true);
        app.showScreen(delForm);
    } else if (elem.getText().equals(ShoZu.strings.getString("addr"))) {
		addressForm.showTags();
        app.showScreen(addressForm);
    } else if (elem.getText().equals(ShoZu.strings.getString("cancel"))) {
        sendCancel();
    } else if (elem.getPosition() == 1105) {
        app.onResult(false, this);
    } else if (elem.getPosition() == 1107) {
        app.exitApp(false);
    }
}

public void handleCommand(Command command, boolean long_press, Screen screen) {
    // The comparison is made on doneCommand, so a null command does not throw here.
    if(doneCommand.equals(command)) {
        sendResult();
    } else if (command == List.SELECT_COMMAND) {
        // SELECT toggles the selected item and repaints at once instead of reaching the
        // superclass.
        toggleItem(getSelectedIndex());
        repaint();
    } else {
        super.handleCommand(command, long_press, screen);
    }
}

private void sendResult() {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < getItemCount(); i++) {
        if (i > 0)
            result.append(",");
        result.append(getItemLabel(i));
    }
    callback.onResult(result.toString(), 300);
}

private void sendCancel() {
    callback.onResult("", 301);
}

private TagSelectForm addressForm;

public void onResult(boolean finished, Object tag) {
    if (finished) {
        // A finished confirmation calls mode 1 with empty text, which removes the selected tag.
        onResult("", 1);
    } else {
        app.showScreen(this);
    }
}

public void onTaskDone(Object src, int finishedTag) {
}

public void onCancel() {
}

public void onResult(String newText, int editMode) {
    boolean recSet = false;
    if (editMode == 0) {
        // An empty new tag is ignored and leaves recSet false.
        if (newText.length() != 0) {
            MediaListItem nuItem = new MediaListItem(newText, 1);
            nuItem.setUseExtension(false);
            addItem(nuItem);
            setSelectedIndex(getItemCount() - 1);
            recSet = true;
        }
    } else if (editMode == 1) {
        if (newText.length() != 0) {
            String temp = getItemLabel(getSelectedIndex());
            // Renaming a tag to its current label does not count as a change, so the history is
            // left as it is.
            if (temp.equals(newText) == false) {
                recSet = true;
				setItemLabel(getSelectedIndex(), newText);
            }
        } else { // Delete the item
            removeItem(getSelectedItem());
        }
    } else if (editMode == 2 && newText != null && newText.length() != 0) {
        // A merged list adds only tags not already present, and it leaves recSet false, so the
        // history is not updated.
        addTagsList(newText, true);
    }

    if (recSet == true) {
        try {
            // Scratch string 3 holds the recent-tags history as one comma-separated string.
            String newTags = store.getScratchString(3);
            // Put the new tag first, followed by at most nine stored tags
            StringBuffer newList = new StringBuffer();
            newList.append(newText);
            if (newTags != null && newTags.length() != 0) {
                newList.append(",");
                int oldStart = 0, oldEnd = 0, items = 0;
                while (oldStart < newTags.length()) {
                    oldEnd = newTags.indexOf(',', oldStart);
                    // oldEnd includes the comma, so each copied piece keeps its separator. With
                    // "x" added to "a,b", the result is "x,a,b".
                    oldEnd = (oldEnd == -1) ? newTags.length() : oldEnd + 1;
                    newList.append(newTags.substring(oldStart, oldEnd));
                    oldStart = oldEnd;
                    if (++items == 9) // limit reached
                        break;
                }
            }
            store.setScratchString(3, newList.toString());
        } catch (Exception e) {
            // A failure is only logged, and the screen is still shown again below.
            SessionManager.getLogger().logError(this, "textInput()", e);
        }
    }
    // The screen is shown again after every edit mode, including ones that changed nothing.
    app.showScreen(this);
}

}
