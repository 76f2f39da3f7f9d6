/*
 * Lists the stored destination records of class id 1537 as a grid and lets the user pick, add,
 * delete, edit or flag one for one-click upload. In mode 713 it acts as a send chooser: only
 * matching destinations are shown, and choosing one hands its record to the parent FileSelector.
 * Most menu, soft-key and dialog actions don't act at once; they queue a ValueEvent on the
 * SessionManager whose code matches a case in onValueEvent. The constructor queues code 201, so
 * the loader is created and the list filled only when that event is handled. stopLoading
 * unregisters the screen and drops the loader before it leaves.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class SiteSelectScreen extends GridList implements MenuListener, ResultCallback, EventListener2, IndexListener {
  /**
   * Status text shown in place of the grid whenever it has no rows, set by both loadDestinations
   * and deleteItem.
   */
  public static final String NO_DESTS_KEY = DeviceInfo.localize("dstnodsts");

  /**
   * Created only in mode 713, so it stays null in management mode, which handleCommand checks
   * before comparing.
   */
  private Command sendCommand = null;
  private MenuCommand mainMenu = null;
  /**
   * These four context items are kept as fields so confirmMenu can remove them and insert again
   * only the ones that fit the current selection.
   */
  private MenuCommand editDetailItem = new MenuCommand(3, null, ShoZu.strings.getString("editdetail"), this);
  private MenuCommand deleteMenuItem = new MenuCommand(4, null, ShoZu.strings.getString("delete"), this);
  private MenuCommand oneClickPhotosItem = new MenuCommand(5, null, ShoZu.strings.getString("oneclicki"), this);
  private MenuCommand oneClickVideosItem = new MenuCommand(6, null, ShoZu.strings.getString("oneclickv"), this);
  private ShoZu app;
  private SessionManager settings;
  private FileSelector parent;
  /**
   * 713 selects send-chooser behaviour; any other value gives the management screen.
   */
  private int mode = 0;
  /**
   * Records which confirmation dialog is open (202 for the no-destinations warning, 205 or 206 for
   * one-click), so onResult knows what an OK or a cancel means.
   */
  private int pendingAction = 0;
  private DestinationListScreen pendingScreen;
  /**
   * Static, so it is shared by every instance; openDetail sets it, and onTaskDone and onCancel
   * clear it.
   */
  private static DestinationEditForm currentScreen = null;
  private ListEntry filter;
  /**
   * Edit and delete take turns in the extra soft-key slot as onIndexSelected decides; add is shown
   * only when the list is empty.
   */
  private Command editDetailCommand = DeviceInfo.createConfirmCommand(ShoZu.strings.getString("editdetail"));
  private Command deleteDestinationCommand = DeviceInfo.createConfirmCommand(ShoZu.strings.getString("delete"));
  private Command addCommand = DeviceInfo.createConfirmCommand(ShoZu.strings.getString("add"));

  /**
   * Null until startLoading runs for event 201, and null again after stopLoading; loadDestinations
   * and onEvent dereference it in management mode.
   */
  protected ThumbnailLoader loader = null;

  public SiteSelectScreen(String title, ListEntry filter, int mode, FileSelector parent) {
    super(title, 5, false, true);

    this.app = ShoZu.getInstance();
    this.parent = parent;
    this.mode = mode;
    this.settings = SessionManager.getInstance();
    this.filter = filter;

    this.mainMenu = new MenuCommand(this, ShoZu.strings.getString("mainm"), null);

    removeExtraCommand();
    // In send mode a Send soft key takes the place of the add-destination menu entry; help and
    // exit are added in both modes.
    if (mode == 713) {
      this.sendCommand = DeviceInfo.createConfirmCommand(ShoZu.strings.getString("send"));
      addCommand2(this.sendCommand);
    } else {
      this.mainMenu.insertChild(new MenuCommand(1, null, ShoZu.strings.getString("adddest"), this));
    }
    this.mainMenu.insertChild(new MenuCommand(9, null, ShoZu.strings.getString("help"),
          this));

    this.mainMenu.insertChild(new MenuCommand(10, null, ShoZu.strings.getString("exit"), this));

    setSelectionListener(this);
    this.settings.addListener(this);

    // The list is filled later: event 201 leads to startLoading, which builds the loader and then
    // calls loadDestinations.
    setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
    this.settings.queueValueEvent(new ValueEvent(201));
  }

  private void validateState() {
    if (SessionManager.getDeviceType() != 5 &&
      SessionManager.getDeviceType() != 10 &&
      SessionManager.getDeviceType() == 1) {}
  }

  /**
   * Rebuilds the grid from scratch from the settings store on each call, so any caller can use it
   * to refresh after a change.
   */
  private void loadDestinations() {
    clearItems();
    CogObject[] libs = this.settings.getObjects(1537L);

    if (libs == null || libs.length == 0) {
      // In send mode with no records, a warning dialog opens instead of an empty list;
      // pendingAction 202 lets onResult queue add-destination on OK or leave the chooser
      // otherwise.
      if (this.mode == 713) {
        this.pendingAction = 202;
        WarningScreen warn = new WarningScreen(ShoZu.strings.getString("title"), this.app, this);
        warn.showDialog(ShoZu.strings.getString("dstwarn"), "");
        warn.setMode(0);
        MainCanvas.getInstance().setScreen(warn);
        return;
      }
    }
    SortedVector sorted = null;
    boolean empty = false;
    sorted = new SortedVector();
    int i;
    for (i = 0; libs != null && i < libs.length; i++) {

      CogProviderData display = new CogProviderData(libs[i]);
      // Management mode keeps every record. Send mode keeps only status 0, and a filter that wants
      // images (or videos) drops destinations without them; for example, an images-only filter
      // drops a videos-only destination, and a null filter keeps all status-0 records.
      if (this.mode != 713 || (display
        .getStatus() == 0L && (this.filter == null || ((!this.filter
        .isImages() || display.isImages()) && (!this.filter.isVideos() || display
        .isVideos()))))) {

        MediaListItem item = new MediaListItem(display.getName());
        item.setUserData(display);
        item.setUseExtension(false);

        sorted.addElement(item);
      }
    }

    // Rows are first collected in the SortedVector and sorted there, so they go into the grid
    // already in sorted order.
    sorted.sort(0);

    if (sorted.itemCount() == 0) {
      empty = true;
    }

    clearStatus();

    if (!empty) {
      MediaListItem[] items = sorted.getItems();
      for (i = 0; i < items.length; i++) {
        MediaListItem mi = items[i];
        CogProviderData display = (CogProviderData)mi.getUserData();
        // From here on each row's user data is the record id as a Long; every other method casts
        // it back and fetches the record again from the settings store.
        mi.setUserData(new Long(display.getRecordId()));

        addItem(mi);
        if (this.mode != 713) {
          // Thumbnails are queued only in management mode, tagged with the row index i.
          this.loader.enqueue(new MediaEntry(display, i));
        }
      }
    } else {
      // With nothing to list, send mode removes Send and management mode offers an Add soft key.
      if (this.mode == 713) {
        removeCommand(this.sendCommand);
      } else {
        addCommand2(this.addCommand);
      }
      setStatus(NO_DESTS_KEY, false);
    }

    setMenu(this.mainMenu);
  }

  /**
   * Flips bit 0x2 for event 206 or bit 0x1 for event 205 on the chosen destination, when its
   * isPrimary and isVideos/isImages checks allow. It then flips the same bit on each other record
   * that has media and reports isPrimaryImage (206) or isPrimaryVideo (205). Each record is
   * written back with DataEvent 5, and the list is then reloaded.
   */
  private void applyOneClickFlag(MediaListItem mi, int event) {
    CogProviderData dst = null;
    if (mi != null) {
      dst = new CogProviderData(this.settings.getObject(1537L,
            ((Long)mi.getUserData()).longValue()));

      if (event == 206) {
        if (!dst.isPrimaryImage() && dst.isVideos()) {
          dst.setMediaFlags(dst.getMediaFlags() ^ 0x2L);
        }
      } else if (event == 205 &&
        !dst.isPrimaryVideo() && dst.isImages()) {
        dst.setMediaFlags(dst.getMediaFlags() ^ 0x1L);
      }

      // The chosen record is written back even if neither condition changed its flags.
      this.settings.enqueue(new DataEvent(5, dst.toRecord()));

      // clear the same flag on every other destination
      for (int i = 0; i < getItemCount(); i++) {
        MediaListItem other = (MediaListItem)getItem(i);
        if (!mi.equals(other)) {
          CogProviderData otherDst = new CogProviderData(this.settings.getObject(1537L,
                ((Long)other.getUserData()).longValue()));

          // Other records without media are neither changed nor written back.
          if (otherDst.hasMedia()) {
            if (event == 206 && otherDst.isPrimaryImage()) {
              otherDst.setMediaFlags(otherDst.getMediaFlags() ^ 0x2L);
            }
            else if (event == 205 && otherDst.isPrimaryVideo()) {
              otherDst.setMediaFlags(otherDst.getMediaFlags() ^ 0x1L);
            }

            this.settings.enqueue(new DataEvent(5, otherDst
                  .toRecord()));
          }
        }
      }
      loadDestinations();
    }
  }

  /**
   * Reached through event 207 from the Send soft key. It fetches the full record by id and stops
   * loading before the parent screen takes over with that record.
   */
  public void onItemSelected(MediaListItem mi) {
    if (mi != null) {
      Long id = (Long)mi.getUserData();

      CogProviderData dst = new CogProviderData(this.settings
          .getObject(1537L, id.longValue()));

      stopLoading();
      this.app.setScreenWithData(this.parent, dst);
    }
  }

  /**
   * Queues a DataEvent 4 built from the record id and the value 5025, then removes the row even
   * when no id was found; removing the last row brings back the empty status and the Add key.
   */
  private void deleteItem(MediaListItem mi) {
    if (mi != null) {
      Long id = (Long)mi.getUserData();
      if (id != null) {
        CogProviderData data = new CogProviderData(id.longValue(), 5025L);
        this.settings.enqueue(new DataEvent(4, data
              .toRecord()));
      }
    }

    super.removeItem(mi);
    if (isEmpty()) {
      setStatus(NO_DESTS_KEY, false);
      addCommand2(this.addCommand);
    }
  }

  /**
   * Menu entries are matched by their localized text. The add-destination test stands apart from
   * the else-if chain that follows; the one-click entries only open a confirmation that names the
   * destination, and the flag changes after OK in onResult.
   */
  public void onMenuAction(MenuCommand c) {
    CogProviderData dst = null;

    if (c.getText().equals(ShoZu.strings.getString("adddest"))) {
      this.settings.queueValueEvent(new ValueEvent(202));
    }

    if (c.getText().equals(ShoZu.strings.getString("delete"))) {
      this.settings.queueValueEvent(new ValueEvent(
            getSelectedItem(), 204));
    }
    else if (c.getText().equals(ShoZu.strings.getString("editdetail"))) {
      this.settings.queueValueEvent(new ValueEvent(
            getSelectedItem(), 203));
    }
    else if (c.getText().equals(ShoZu.strings.getString("oneclicki"))) {
      this.pendingAction = 205;

      dst = getDestination((MediaListItem)getSelectedItem());
      if (dst != null) {
        WarningScreen warn = new WarningScreen(ShoZu.strings
            .getString("title"), this.app, this);

        warn.showDialog(ShoZu.strings
            .format("dstwarn5", new String[] {
                dst.getName()
              }, new int[0]), "");
        warn.setMode(0);
        MainCanvas.getInstance().setScreen(warn);
      }

    } else if (c.getText().equals(ShoZu.strings.getString("oneclickv"))) {
      this.pendingAction = 206;

      dst = getDestination((MediaListItem)getSelectedItem());
      if (dst != null) {
        WarningScreen warn = new WarningScreen(ShoZu.strings
            .getString("title"), this.app, this);

        warn.showDialog(ShoZu.strings
            .format("dstwarn6", new String[] {
                dst.getName()
              }, new int[0]), "");
        warn.setMode(0);
        MainCanvas.getInstance().setScreen(warn);
      }

    } else if (c.getText().equals(ShoZu.strings.getString("back"))) {
      returnToCallingScreen();
    } else if (c.getText().equals(ShoZu.strings.getString("exit"))) {
      this.app.exitApp(false);
    } else if (c.getText().equals(ShoZu.strings.getString("help"))) {
      this.app.openHelp(true, this);
    }
  }

  /**
   * Returns a new record fetched by the row's id, or null when no row is given.
   */
  private CogProviderData getDestination(MediaListItem li) {
    if (li != null) {
      return new CogProviderData(this.settings.getObject(1537L,
            ((Long)li.getUserData()).longValue()));
    }
    return null;
  }

  /**
   * Opens the edit form only when the destination has tags and ListEntry.findById finds a match;
   * otherwise it does nothing. The form gets opcode 203, the value onTaskDone treats as an edit.
   */
  public static void openDetail(CogProviderData dst, ResultCallback callback, Image icon) {
    CogProviderData fullDst = null;
    if (dst != null && dst.getTags() != null) {

      ListEntry tag = ListEntry.findById(dst,
          SessionManager.getInstance());

      if (tag != null) {
        currentScreen = new DestinationEditForm(tag, dst, null,
            callback, 203, icon);

        ShoZu.getInstance().showScreen(currentScreen);
      }
    }
  }

  /**
   * Can run more than once: the loader is reset only when present, and then set to null.
   */
  private void stopLoading() {
    this.settings.removeListener(this);
    if (this.loader != null)
    {
      this.loader.reset();
    }
    this.loader = null;
  }

  /**
   * Runs before the menu opens. Delete is offered in management mode when there are rows and
   * delete isn't already the soft key. For a status-0 row, edit is offered if it has tags, along
   * with one-click videos (isVideos and not isPrimaryImage) and one-click photos (isImages and not
   * isPrimaryVideo). A status-2 row with tags gets only edit.
   */
  public void confirmMenu() {
    long elementId = 0L;
    int pos = getSelectedIndex();

    this.mainMenu.removeChild(this.editDetailItem);
    this.mainMenu.removeChild(this.deleteMenuItem);
    this.mainMenu.removeChild(this.oneClickVideosItem);
    this.mainMenu.removeChild(this.oneClickPhotosItem);

    if (getItemCount() > 0 && this.mode != 713)
    {
      if (!this.deleteDestinationCommand.equals(getExtraCommand())) {
        this.mainMenu.insertChild(this.deleteMenuItem);
      }
    }
    if (pos > -1) {

      elementId = ((Long)getItemData(pos)).longValue();
      CogProviderData tmp = new CogProviderData(this.settings
          .getObject(1537L, elementId));

      if (this.mode != 713) {

        long status = tmp.getStatus();

        if (status == 0L) {

          if (tmp.getTags().length > 0) {
            if (!this.editDetailCommand.equals(getExtraCommand()))
            {
              this.mainMenu.insertChild(this.editDetailItem);
            }
          }
          if (tmp.isVideos() && !tmp.isPrimaryImage()) {
            this.mainMenu.insertChild(this.oneClickVideosItem);
          }
          if (tmp.isImages() && !tmp.isPrimaryVideo()) {
            this.mainMenu.insertChild(this.oneClickPhotosItem);
          }
        }
        else if (status == 2L && tmp.getTags().length > 0) {
          if (!this.editDetailCommand.equals(getExtraCommand()))
          {
            this.mainMenu.insertChild(this.editDetailItem);
          }
        }
      }
    }

    super.confirmMenu();
  }

  protected void returnToCallingScreen() {
    stopLoading();
    super.returnToCallingScreen();
  }

  /**
   * Event 7 with a destination object queues its thumbnail, with no row index, in management mode
   * only.
   */
  public void onEvent(int id, Object source, Object data) {
    if (id == 7) {
      if (data != null && ((CogObject)data)
        .getClassId() == 1537L)
      {
        if (this.mode != 713) {
          this.loader
            .enqueue(new MediaEntry(new CogProviderData((CogObject)data)));
        }
      }
    }
  }

  /**
   * Every queued ValueEvent ends up in this dispatch: 201 loads, 202 opens the add list, 203
   * edits, 204 deletes, 205 and 206 apply one-click flags, and 207 selects for sending.
   */
  public void onValueEvent(int event, Object data) {
    switch (event) {

      case 201:
        startLoading();
        break;

      case 202:
        validateState();

        this.pendingScreen = new DestinationListScreen(ShoZu.strings
            .getString("dsttitle3"), this);

        this.app.showScreen(this.pendingScreen);
        break;

      case 203:
        validateState();

        // The icon comes from the selected row, so the form shows the same thumbnail as the grid.
        openDetail(getDestination((MediaListItem)data), this,
            getItemIcon(getSelectedIndex()));
        break;

      case 204:
        validateState();

        deleteItem((MediaListItem)data);
        break;

      case 205:
        applyOneClickFlag((MediaListItem)data,
            205);
        break;

      case 206:
        applyOneClickFlag((MediaListItem)data,
            206);
        break;

      case 207:
        onItemSelected((MediaListItem)data);
        break;
    }

  }
  /**
   * The loader must exist before loadDestinations, which queues thumbnails into it in management
   * mode.
   */
  private void startLoading() {
    this.loader = new OneClickLoader(this, this.settings, 1);
    this.loader.start();

    loadDestinations();
  }

  /**
   * Called when the add list (opcode 202) or the edit form (opcode 203) finishes. Send mode simply
   * returns to its caller. Otherwise a new row is added or the matching row is relabeled, and
   * loadDestinations then rebuilds the whole grid from the store.
   */
  public void onTaskDone(Object obj, int opcode) {
    this.pendingScreen = null;
    currentScreen = null;

    if (this.mode == 713) {
      returnToCallingScreen();
      return; // the send chooser is done: its caller shows
    }
    this.app.showScreen(this);

    if (opcode == 202) {
      CogProviderData newDst = (CogProviderData)obj;

      MediaListItem mi = null;

      mi = new MediaListItem(newDst.getName());
      mi.setUserData(new Long(newDst.getRecordId()));
      addItem(mi);

    }
    else if (opcode == 203) {
      CogProviderData dst = (CogProviderData)obj;

      for (int i = 0; i < getItemCount(); i++) {
        if (dst.getRecordId() == ((Long)getItemData(i)).longValue()) {

          setItemLabel(i, dst.getName());
          break;
        }
      }
    }
    loadDestinations();
  }

  public void onCancel() {
    this.pendingScreen = null;
    currentScreen = null;
    this.app.showScreen(this);
  }

  /**
   * Code 0 is the OK of a dialog: 205 and 206 queue the flag change for the current selection, and
   * any other pending action queues add-destination. Any other code leaves the chooser only after
   * the send-mode no-destinations warning (pending 202).
   */
  public void onResult(String result, int code) {
    if (code == 0) {
      MainCanvas.getInstance().setScreen(this);
      if (this.pendingAction == 205) {
        this.settings.queueValueEvent(new ValueEvent(
              getSelectedItem(), 205));
      }
      else if (this.pendingAction == 206) {
        this.settings.queueValueEvent(new ValueEvent(
              getSelectedItem(), 206));
      } else {

        this.settings.queueValueEvent(new ValueEvent(202));
      }

    }
    else if (this.pendingAction == 202) {
      returnToCallingScreen();
    } else {

      MainCanvas.getInstance().setScreen(this);
    }
  }

  /**
   * Acts only when the index is the current selection, and only in management mode. Status 0 or 2
   * with tags puts Edit on the extra soft key; any other row gets Delete (for example, a status-1
   * row).
   */
  public void onIndexSelected(int index) {
    if (index != -1 &&
      index == getSelectedIndex()) {

      CogProviderData tmp = null;

      int pos = getSelectedIndex();
      long elementId = 0L;

      if (this.mode != 713) {

        elementId = ((Long)getItemData(pos)).longValue();
        tmp = new CogProviderData(this.settings
            .getObject(1537L, elementId));

        if (tmp.getStatus() == 0L || tmp
          .getStatus() == 2L) {

          if (tmp.getTags().length > 0) {
            replaceExtraCommand(this.editDetailCommand);
          } else {

            replaceExtraCommand(this.deleteDestinationCommand);
          }
        } else {
          replaceExtraCommand(this.deleteDestinationCommand);
        }
      }
    }
  }

  /**
   * Soft keys queue ValueEvents carrying the selected item, so the real work runs in onValueEvent;
   * Send maps to 207 and onItemSelected. Unmatched commands go to the superclass.
   */
  public void handleCommand(Command c, boolean now, Screen nextScreen) {
    UiItem item = getSelectedItem();

    if (this.addCommand != null && this.addCommand.equals(c)) {
      if (this.mode != 713) {
        this.settings.queueValueEvent(new ValueEvent(202));
      }
    } else if (this.sendCommand != null && this.sendCommand.equals(c)) {
      this.settings.queueValueEvent(new ValueEvent(item, 207));
    }
    else if (this.addCommand != null && this.addCommand.equals(c)) {
      if (this.mode != 713) {
        this.settings.queueValueEvent(new ValueEvent(item, 202));
      }
    } else if (this.deleteDestinationCommand != null && this.deleteDestinationCommand.equals(c)) {
      if (this.mode != 713) {
        this.settings.queueValueEvent(new ValueEvent(item, 204));
      }
    } else if (this.editDetailCommand != null && this.editDetailCommand.equals(c)) {
      if (this.mode != 713) {
        this.settings.queueValueEvent(new ValueEvent(item, 203));
      }
    } else {

      super.handleCommand(c, now, nextScreen);
    }
  }
}
