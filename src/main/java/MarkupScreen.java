/*
 * Lets the user edit the title, description and tags of a media item before sending it. In mode
 * 710 it instead collects e-mail recipients, a sender address and a message. The constructor shows
 * a warning with an OK command first when the item has no record and the mode is not 725;
 * otherwise it calls buildMenu directly, and pressing OK also leads to buildMenu. buildMenu
 * rebuilds every item and menu from the single ProfileItem cached by getMessage. onMenuAction then
 * queues record events, hands data to the parent, rotates the preview, or opens the tags and
 * contact screens, whose answers come back through the onResult callbacks.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Edits the title, description and tags of a media item before sending it,
 * or addresses the item to e-mail recipients.
 */
public class MarkupScreen extends ItemListScreen implements ResultCallback, MenuListener, ResultListener {
  /**
   * Null on device types 2, 17, 5 and 10, and an empty string on all others.
   */
  public static final String emptyText = SessionManager.getDeviceType() == 2
      || SessionManager.getDeviceType() == 17 || SessionManager.getDeviceType() == 5
      || SessionManager.getDeviceType() == 10 ? null : "";
  /**
   * Appended to every field label: empty on device types 2, 17, 5 and 10, and a colon elsewhere.
   */
  public static final String colonText = SessionManager.getDeviceType() == 2
      || SessionManager.getDeviceType() == 17 || SessionManager.getDeviceType() == 5
      || SessionManager.getDeviceType() == 10 ? "" : ":";

  private ShoZu host;
  private SessionManager session;

  private FileSelector navigator;
  private CogProviderData account;
  private MediaListItem mediaItem;
  private ProfileItem cachedRecord;
  private boolean newRecord;
  /**
   * mode 710 is the e-mail send, 725 marks the item for sending, and any other value is markup
   * before upload. offset is a rotation step that is applied only to a newly created record.
   */
  private int mode, offset;
  /**
   * True only when an account is present and its list entry is enabled. When it is false,
   * buildMenu adds no tags section and setTags does nothing.
   */
  private boolean hasMarkup;
  /**
   * Built on an e-mail send and read again later by onResult(boolean, Object) after the share
   * prompt.
   */
  private ConnectionInfo pending = null;
  /**
   * Index 0 holds the title or recipients, 1 the description or message, and 2 the sender address
   * in mode 710.
   */
  private TextInputItem[] fields;
  private WrappedLabel[] tagFields;
  private TagsScreen tagsList = new TagsScreen(ShoZu.strings.getString("tagstitle"), this, -1);
  private MenuCommand mainMenu, tagsMenuItem;
  private MenuCommand rotateLeftItem, rotateRightItem, deleteItem, videoItem;
  private final Command okCommand = DeviceInfo.createOkCommand();
  /**
   * Passed to the ShareForm prompt, and matched in onResult(boolean, Object) to recognise the
   * answer to that prompt.
   */
  private final static String AUTH_CODE = "AU";

  public MarkupScreen(CogProviderData account, Image background, MediaListItem mediaItem, int mode, int offset,
      FileSelector navigator) {
    super("");
    host = ShoZu.getInstance();
    session = SessionManager.getInstance();
    this.navigator = navigator;
    this.account = account;
    this.mediaItem = mediaItem;
    this.mode = mode;
    this.offset = offset;
    // The fields are created once and reused by every buildMenu call, so text the user has typed
    // survives each rebuild.
    fields = new TextInputItem[3];
    for (int i = 0; i < fields.length; i++) {
      fields[i] = new TextInputItem();
    }

    setAnimated(false);
    setBackground(background);

    if (mode == 710) {
      autoRepaint = false;
      setTitle(ShoZu.strings.getString("sende"));
      buildMenu();
    } else {
      autoRepaint = false;
      // Missing user data means no record exists yet for this media item.
      if (mediaItem.getUserData() == null) {
        setTitle(ShoZu.strings.getString("adddetail"));
        if (mode != 725) {
          showMarkupWarning();
        } else {
          buildMenu();
        }
      } else {
        setTitle(ShoZu.strings.getString("editdetail"));
        buildMenu();
      }
    }

  }

  private void showMarkupWarning() {
    addSpacer();
    addItem(new WrappedLabel(ShoZu.strings.getString("markupwarn")));
    addCommand2(okCommand);
  }

  private void buildMenu() {
    ProfileItem msg;
    // Items are cleared first because buildMenu runs again after OK, after rotation and after tag
    // edits. Without this, items would be duplicated.
    clearItems();
    
    mainMenu = new MenuCommand(this, ShoZu.strings.getString("mainm"), null);
    if (mode == 710) {
      hasMarkup = false;
      addSpacer();
      addItem(new WrappedLabel(ShoZu.strings.getString("sendemail.to") + colonText));
      fields[0].setLabel(ShoZu.strings.getString("sendemail.to") + colonText);
      fields[0].setMaxLength(200);
      addItem(fields[0]);

      addSpacer();
      // Object type 1400 holds the user settings. A stored token fills the sender field without
      // showing it; otherwise the field is shown and focused. If no settings object exists, the
      // sender field is neither shown nor checked.
      CogObject so = session.getFirstObject(1400L);
      if (so != null) {
        UserSettings us = new UserSettings(so);
        if (us.hasToken()) {
          fields[2].setText(us.getToken());
        } else {
          addItem(new WrappedLabel(ShoZu.strings.getString("shozusettings.youremail.label") + colonText));
          fields[2].setLabel(ShoZu.strings.getString("shozusettings.youremail.label") + colonText);
          addItem(fields[2]);
          fields[2].setFocused(true);
        }
      }

      addPreview();
      addSpacer();
      addItem(new WrappedLabel(ShoZu.strings.getString("sendemail.message") + colonText));
      fields[1].setLabel(ShoZu.strings.getString("sendemail.message") + colonText);
      addItem(fields[1]);

      mainMenu.addChild(new MenuCommand(1, 901, null, ShoZu.strings.getString("sende"), this));
      mainMenu.addChild(new MenuCommand(2, 902, null, ShoZu.strings
          .getString("sendemail.addrecipient"), this));
    } else {
      hasMarkup = account != null ? ListEntry.findById(account, session).isEnabled() : false;

      msg = getMessage();
      String title = msg.getTitle();
      String description = msg.getDescription();
      String tags = msg.getTags();

      addSpacer();
      addItem(new WrappedLabel(ShoZu.strings.getString("markuptitle") + colonText));
      fields[0].setLabel(ShoZu.strings.getString("markuptitle") + colonText);
      addItem(fields[0]);
      // Defaults are applied only to empty fields, so a rebuild keeps the user's edits. The title
      // falls back from the record's title to the media item name.
      if (fields[0].getText() == null || "".equals(fields[0].getText().trim())) {
        if (title != null && title.length() != 0) {
          fields[0].setText(title);
        } else {
          fields[0].setText(mediaItem.getTitle());
        }
      }

      addPreview();
      addSpacer();
      addItem(new WrappedLabel(ShoZu.strings.getString("markupdesc") + colonText));
      fields[1].setLabel(ShoZu.strings.getString("markupdesc") + colonText);
      addItem(fields[1]);
      if (fields[1].getText() == null || "".equals(fields[1].getText().trim())) {
        if (description == null) {
          fields[1].setText("");
        } else {
          fields[1].setText(description);
        }
      }

      // The first menu entry is "mark for send" (906) in mode 725, and "send" (901) in every other
      // mode.
      if (mode == 725) {
        mainMenu.addChild(new MenuCommand(1, 906, null, ShoZu.strings.getString("markforsend"), this));
      } else {
        mainMenu.addChild(new MenuCommand(1, 901, null, ShoZu.strings.getString("send"), this));
      }

      // The delete entry is not added here. handleCommand inserts or removes it depending on the
      // description text.
      deleteItem = new MenuCommand(2, 903, null, ShoZu.strings.getString("delete-desc"), this);

      if (hasMarkup) {
        tagsMenuItem = new MenuCommand(3, 904, null, "", this);
        mainMenu.addChild(tagsMenuItem);

        addSpacer();
        addTagLabel(ShoZu.strings.getString("markuptags") + colonText, null);
        // With no tags, setTags("") adds the "none" label and switches the tags menu text to
        // "add", and then the "no tags" hint is added below it.
        if (tags == null || tags.length() == 0) {
          setTags("");
          addTagLabel(ShoZu.strings.getString("notagstext"), null);
        } else {
          setTags(tags);
        }
      }
    }

    addSpacer();
    // The actions submenu holds left and right rotation. The goto submenu holds entries 1102 to
    // 1106. Both are inserted at position 6, and exit goes at position 7.
    MenuCommand actionsMenu = new MenuCommand(mainMenu, "subMenu", null);
    rotateLeftItem = new MenuCommand(1, 719, null, ShoZu.strings
        .getString("rotateleft"), this);
    actionsMenu.addChild(rotateLeftItem);
    rotateRightItem = new MenuCommand(2, 720, null, ShoZu.strings
        .getString("rotateright"), this);
    actionsMenu.addChild(rotateRightItem);
    mainMenu.insertChild(new MenuCommand(6, null, ShoZu.strings.getString("menu.actions"), actionsMenu));

    MenuCommand gotoMenu = new MenuCommand(mainMenu, "subMenu", null);
    videoItem = new MenuCommand2(1102, null);
    gotoMenu.addChild(videoItem);
    gotoMenu.addChild(new MenuCommand2(1103, null));
    gotoMenu.addChild(new MenuCommand2(1104, null));
    gotoMenu.addChild(new MenuCommand2(1105, null));
    gotoMenu.addChild(new MenuCommand2(1106, null));
    mainMenu.insertChild(new MenuCommand(6, null, ShoZu.strings.getString("menu.goto"), gotoMenu));

    mainMenu.insertChild(new MenuCommand(7, 905, null, ShoZu.strings.getString("exit"), this));
    setMenu(mainMenu);
  }

  public void confirmMenu() {
    // The first goto entry is passed to the status screen summary before the usual confirmation
    // runs.
    StatusScreen.getInstance().updateSummary(videoItem);
    super.confirmMenu();
  }

  private void addPreview() {
    UiItem item = null;

    // Media type 0 gets a scaled thumbnail, and every other type shows the video placeholder icon.
    if (mediaItem.getMediaType() == 0) {
      item = new ImageThumbnail(loadPreviewImage());
    } else {
      item = new ImageThumbnail(ShoZu.phVideoIcon);
    }
    item.setFlags(3);
    addSpacer();
    addItem(item);
  }

  private Image loadPreviewImage() {
    Image image = null;

    try {
      if (image == null) {
        // Device types 5, 2 and 17 use the plain loader, and the others use the smoothing loader.
        // The result is fitted to three quarters of the unit width and half the unit height, using
        // the record's orientation. Any Throwable is printed and leaves the placeholder image.
        if (SessionManager.getDeviceType() == 5
            || SessionManager.getDeviceType() == 2
            || SessionManager.getDeviceType() == 17) {
          image = ImageUtils.loadImage(mediaItem.getUrl() + mediaItem.getTitle(), -1, -1, true);
        } else {
          image = ImageUtils.loadSmoothImage(mediaItem.getUrl() + mediaItem.getTitle(), -1, -1);
        }
      }

      image = ImageUtils.fitWithOrientation(image, (TextUtils.unitCount * 3) / 4, (TextUtils.unitTotal / 2), getMessage());
    } catch (Throwable ex) {
      ex.printStackTrace();
    }

    if (image == null) {
      image = ShoZu.phImageIcon;
    }

    return image;
  }

  /**
   * The caller must have created tagsMenuItem first. buildMenu does this whenever hasMarkup is
   * true.
   */
  private void setTags(String alltags) {
    if (hasMarkup) {
      String[] tags;
      // An empty string skips the split and yields zero tags, which takes the "none" branch.
      if (alltags.length() != 0) {
        tags = TextUtils.split(alltags, ',');
      } else {
        tags = new String[0];
      }

      if (tags.length != 0) {
        tagFields = new WrappedLabel[tags.length];
        for (int i = 0; i < tagFields.length; i++) {
          tagFields[i] = addTagLabel(tags[i], DeviceInfo.getMediumPlainFont());
        }
        tagsMenuItem.setText(ShoZu.strings.getString("editts"));
      } else {
        tagFields = new WrappedLabel[0];
        addTagLabel(ShoZu.strings.getString("markuptagsnone"), DeviceInfo.getMediumPlainFont());
        tagsMenuItem.setText(ShoZu.strings.getString("addts"));
      }
    }
  }

  /**
   * Joins the label texts with commas, so labels "a" and "b" give "a,b". With no labels the result
   * is an empty string.
   */
  private String tagsToString() {
    StringBuffer res = new StringBuffer();
    if (null != tagFields) {
      final int max = tagFields.length;
      for (int i = 0; i < max; i++) {
        if (i > 0) {
          res.append(",");
        }
        res.append(tagFields[i].getText());
      }
    }
    return res.toString();
  }

  private ProfileItem getMessage() {
    // The record is cached for the life of the screen, and the first call sets newRecord. A new
    // record takes the next object id, type 5025, and the item's name, cached file size and URL.
    // An existing record is object type 113, looked up by the id kept in the user data.
    if (cachedRecord == null) {
      Long recordId = (Long) mediaItem.getUserData();

      if (recordId == null) {
        cachedRecord = new ProfileItem(session.getNextObjectId(), 5025L);
        cachedRecord.setFields(mediaItem.getTitle(), FileCacheUtil.getSize(mediaItem.getUrl() + mediaItem.getTitle()), 0, mediaItem
            .getUrl());
        if (offset != 0) {
          long rotation = cachedRecord.cycleRotation(offset);
          cachedRecord.setRotation(rotation);
        }
        newRecord = true;
      } else {
        cachedRecord = new ProfileItem(session.getObject(113L, recordId.longValue()));
        newRecord = false;
      }
    }
    return cachedRecord;
  }

  private WrappedLabel addTagLabel(String text, Font font) {
    WrappedLabel result = new WrappedLabel(text);
    result.applyStyle(Font.STYLE_BOLD);
    if (font != null) {
      result.setFont(font);
    }

    addItem(result);
    return result;
  }

  public void handleCommand(final Command command, final boolean runTask, final Screen next) {
    if (mainMenu != null) {
      // The delete entry is offered only while the description has visible text, and this check
      // runs before every command.
      if (fields[1].getText() == null || fields[1].getText().trim().length() == 0) {
        mainMenu.removeChild(deleteItem);
      } else {
        mainMenu.insertChild(deleteItem);
      }
    }

    if (okCommand.equals(command)) {
      // OK appears only with the markup warning. It removes itself and then builds the full form.
      removeCommand(okCommand);
      buildMenu();
    } else {
      super.handleCommand(command, runTask, next);
    }
  }

  public void onMenuAction(final MenuCommand menu) {
    String address;
    ItemRecord message;

    switch (menu.getPosition()) {
    case 901:
      if (mode == 710) {
        String recepient = fields[0].getText();
        String response = fields[2].getText();

        // A blank recipient list, or any comma-separated address that fails isValidEmail, shows an
        // alert and stops the send.
        if (recepient.length() == 0) {
          host.showScreen(this);
          host.showAlertScreen(ShoZu.strings.getString("emptyaddresse"), this);
          break;
        }
        final String[] addresses = TextUtils.split(recepient, ',');
        for (int i = 0; i < addresses.length; i++) {
          if (!TextUtils.isValidEmail(addresses[i])) {
            host.showScreen(this);
            host.showAlertScreen(ShoZu.strings.getString("emptyaddresse"), this);
            return;
          }
        }

        CogObject so = session.getFirstObject(1400L);
        if (so != null) {
          UserSettings us = new UserSettings(so);
          // Without a stored token, the typed sender address must be valid. It is then saved as
          // the token and queued as an event of type 5.
          if (!us.hasToken()) {
            if (response.length() == 0 || !TextUtils.isValidEmail(response)) {
              host.showScreen(this);
              host.showAlertScreen(ShoZu.strings.getString("emptyaddresse"), this);
              break;
            }

            us.setToken(response);
            DataEvent evt = new DataEvent(5, us.toRecord());
            session.enqueue(evt);
          }
        }

        // pending carries the recipient list as the proxy and the message as the user.
        // sendOrPrompt decides where it goes next.
        pending = new ConnectionInfo();
        pending.setProxy(recepient);
        pending.setUser(fields[1].getText());
        sendOrPrompt(pending, fields[0].getText());

      } else {
        if (account == null) {
          // With no account, sending opens the transfer screen in e-mail mode 710.
          host.showTransferScreen(null, getBackground(), 710, 0, mediaItem, navigator);
        } else {

          boolean existing = false;

          String auth = null;
          ProfileItem msg = getMessage();
          ItemRecord extra = null;
          try {
            // The uploads string is a comma list in which the last "pid=<account id>" entry is
            // followed by "cid=<item id>". For example, "...,pid=7,cid=42" with account 7 gives
            // item 42. Any parse or index failure is swallowed and leaves existing false.
            auth = Long.toString(account.getRecordId());
            int pos = -1;
            address = msg.getUploads();
            String[] addrParts = TextUtils.split(address, ',');
            for (int i = 0; i < addrParts.length; i++) {
              if (addrParts[i].startsWith("pid=") && addrParts[i].substring(4).equals(auth)) {
                if (i > pos) {
                  pos = i;
                }
              }
            }
            if (pos != -1) {
              long extraId = Long.parseLong(addrParts[pos + 1].substring(4));
              CogObject co = session.getObject(115L, extraId);
              if (co != null) {
                extra = new ItemRecord(co);
              }
              if (extra != null) {
                existing = true;
              }
            }
          } catch (Throwable exx) {
          }

          if (!existing) {
            // When no earlier item is found for this account, a new item of type 5025 is created.
            extra = new ItemRecord(session.getNextObjectId(), 5025L);
          }

          // The item links back to the profile record id and carries the account's record id.
          String auth2 = Long.toString(msg.getRecordId());
          extra.setNames(new String[] { auth2 });
          extra.setId(account.getRecordId());

          message = extra;

          String title = fields[0].getText();
          // An empty title falls back to the media item name. The item's label gets the title, and
          // its title gets the description.
          if (title == null || title.length() == 0) {
            msg.setTitle(mediaItem.getTitle());
            message.setLabel(mediaItem.getTitle());
          } else {
            msg.setTitle(title);
            message.setLabel(title);
          }

          String description = fields[1].getText();
          if (description == null || description.length() == 0) {
            msg.setDescription(""); message.setTitle(""); // a deleted description goes too
          } else {
            msg.setDescription(description);
            message.setTitle(description);
          }

          // Tags are stored as a comma list on the record and passed to the item split into an
          // array.
          message.setExtras(TextUtils.split(msg.getTags(), ','));
          long imageTime = ImageUtils.getCachedImageTime(mediaItem.getUrl() + mediaItem.getTitle());
          Calendar now = Calendar.getInstance();
          // The date is the cached image time, or the current time when that is 0, converted to
          // local time.
          msg.setDate(SyncManager.toLocalTime(imageTime == 0 ? now.getTime().getTime() : imageTime));
          // Appends the entry that the pid/cid search above reads on later sends to this account.
          msg.setUploads(msg.getUploads() + "," + account.getName() + "-" + new Date(imageTime) + ",pid=" + Long.toString(account.getRecordId())
              + ",cid=" + Long.toString(message.getRecordId()));

          // For a new profile, both records are queued as creations (type 3). For an existing
          // profile, the profile is updated directly.
          if (newRecord) {
            DataEvent evt = new DataEvent(3, msg.toRecord());
            session.enqueue(evt);
            evt = new DataEvent(3, message.toRecord());
            session.enqueue(evt);
          } else {
            session.updateObject(msg.toRecord(), true);
            DataEvent evt = new DataEvent(existing ? 5 : 3, message.toRecord()); // a first send to this account makes its item
            session.enqueue(evt);
          }

          // Storing the record id makes the constructor and getMessage load this record the next
          // time the item is opened.
          mediaItem.setUserData(new Long(msg.getRecordId()));
          mediaItem.resetAnimation();
          mediaItem.startInline();
          returnToCallingScreen();
        }
      }
      break;
    case 906:
      String recipient = fields[0].getText();
      String messageText = fields[1].getText();
      CogProviderData tag = CogProviderData.loadPrimary(session);
      // Bundles the title, description and joined tags with the primary provider and hands them to
      // the parent list, which must be a FileSelector.
      ConfigItem item = new ConfigItem(recipient, messageText, tagsToString());
      item.setTag(tag);
      host.setScreenWithData((FileSelector) getParentScreen(), item);
      break;
    case 903:
      // The delete entry disappears on the next command, when handleCommand sees the empty
      // description.
      fields[1].setText("");
      repaint();
      break;
    case 905:
      host.exitApp(false);
      break;
    case 904:
      // The tags screen starts with the current tags and answers through onResult with request
      // code 300.
      tagsList.addTags(tagsToString());
      MainCanvas.getInstance().setScreen(tagsList);
      break;
    case 719:
      changeRotation(-1);
      break;
    case 720:
      changeRotation(1);
      break;
    case 902:
      // The contact picker uses request code 0 and starts from the current recipients; its result
      // replaces field 0.
      ContactPicker cpSend = new ContactPicker(host, ShoZu.strings.getString("eaddress"), 0, this, this, fields[0].getText());
      host.showScreen(cpSend);
      break;
    }
  }

  private void sendOrPrompt(ConnectionInfo pending, String proxy) {
    // A recipient that already has a destination id is handed to the navigator directly. Otherwise
    // the ShareForm prompt appears, and its answer arrives in onResult(boolean, Object).
    if (SendToEmailScreen.findDestinationId(proxy) != 0) {
      host.setScreenWithData(navigator, pending);
    } else {
      ShareForm about = new ShareForm();
      about.setTitle(ShoZu.strings.getString("sendtoemail.uselater.title"));
      about.setup(AUTH_CODE, this, ShoZu.strings.getString("sendtoemail.uselater.confirm"), ShoZu.strings
          .getString("sendtoemail.uselater.bodytext"), null, null, true);
      about.returnToHost();
    }
  }

  private void changeRotation(int offset) {
    ProfileItem msg = getMessage();
    // The offset is -1 for left and +1 for right. The rebuild re-fits the preview using the
    // record's new rotation.
    long rotation = msg.cycleRotation(offset);
    cachedRecord.setRotation(rotation);
    buildMenu();
  }

  public void onResult(String result, final int requestCode) {
    // Request 0 comes from the contact picker, and a non-empty result replaces field 0.
    if (requestCode == 0) {
      if (result != null && result.length() != 0) {
        String title = fields[0].getText();
        if (title == null || title.length() == 0) {
          fields[0].setText(result);
        } else {
          fields[0].setText(result);
        }
      }
    } else if (requestCode == 300) {
      ProfileItem msg = getMessage();
      String title = fields[0].getText();
      if (title == null || title.length() == 0) {
      } else {
        msg.setTitle(title);
      }
      String description = fields[1].getText();
      if (description == null || description.length() == 0) {
      } else {
        msg.setDescription(description);
      }
      msg.setTags(result);
      buildMenu();
    }
    host.showScreen(this);
    setParentScreen(navigator); // back from the tags or contacts: this screen still returns to its list
  }

  public void onTaskDone(Object data, int action) {
    returnToCallingScreen();
  }

  public void onCancel() {
    returnToCallingScreen();
  }

  public void onResult(boolean okay, Object data) {
    // A confirmed prompt installs pending with a handler and opens the destination form for the
    // share item and the recipients, using request 208. A refusal passes pending to the navigator
    // as plain data. A confirmation carrying any other data does nothing.
    if (okay && AUTH_CODE.equals(data)) {
      host.setScreenWithHandler(navigator, pending);
      ListEntry pendingEntry = SendToEmailScreen.findShareItem();
      DestinationEditForm picker = new DestinationEditForm(pendingEntry, null, pending.getProxy(), this,
          208, pendingEntry.getImage());
      host.showScreen(picker);
    } else if (!okay) {
      host.setScreenWithData(navigator, pending);
    }
  }

}
