/*
 * Runs a multi-step screen flow for adding or editing a destination entry. The constructor's mode
 * picks the first screen: a web sign-up notice, an email request or the editable field form.
 * Command handlers then move between prompts by clearing items and swapping commands. Text fields
 * match the destination's action records one-to-one by index, and saveDestination validates them,
 * builds or updates a CogProviderData and queues data events on the session. Results go out
 * through the ResultCallback listener, and the finished flag tells handleCommand to skip the
 * superclass's handling once the listener has been told.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class DestinationEditForm
  extends ItemListScreen
  implements ItemStateListener, MenuListener, ResultCallback {

  /**
   * One input per action record, at the same index; stays null until buildForm runs, so
   * saveDestination then sees zero fields.
   */
  public TextInputItem[] fieldItems = null;
  public TextInputItem emailItem = null;
  boolean[] readOnlyFlags = null;

  /**
   * Provider tags read in buildForm; they prefill fields in mode 203 and let saveDestination
   * detect whether anything changed.
   */
  private String[] savedValues;

  TextInputItem nameItem = new TextInputItem(ShoZu.strings.getString("dstname"), "", TextField.ANY);
  /**
   * Name made unique by generateUniqueName in mode 202; initNameField prefers it to the
   * destination name when no provider exists.
   */
  String webName = null;
  /**
   * The provider's name when editing began; saveDestination lets the user keep it even though
   * nameExists would report it as taken.
   */
  String originalName = null;
  WrappedLabel infoItem = new WrappedLabel("");

  ListEntry destination = null;
  CogProviderData provider = null;
  private String presetValue = null;
  /**
   * Holds the email token shared by every step; it is set when the address is sent and only queued
   * to the session when confirmed.
   */
  UserSettings emailVerification = null;

  ShoZu midlet = null;
  SessionManager session = null;
  int mode;
  ResultCallback listener = null;
  boolean fromMailRequest = false;

  public static String EMPTY = "";

  private final Command addCommand = DeviceInfo.createItemCommandFor("destination.add.opt");

  /**
   * Several commands come from the same factory call, so onCommand tells them apart only by object
   * identity.
   */
  private final Command webSignupBackCommand = DeviceInfo.createOkCommand();
  private final Command okCommand = DeviceInfo.createOkCommand();
  private final Command cancelCommand = DeviceInfo.createBackCommand();
  private final Command accountCommand = DeviceInfo.createYesCommand();
  private final Command signupCommand = DeviceInfo.createNoCommand();
  private final Command sendEmailCommand = DeviceInfo.createOkCommand();
  private final Command changeEmailCommand = DeviceInfo.createBackCommand();
  private final Command doneCommand = DeviceInfo.createOkCommand();
  private final Command finishCommand = DeviceInfo.createBackCommand();
  private final Command acceptCommand = DeviceInfo.createItemCommandFor("accept");
  private final Command declineCommand = DeviceInfo.createPositiveCommand("decline");
  private final Command saveCommand = DeviceInfo.createItemCommandFor("zucast.save.opt");
  private final Command confirmEmailCommand = DeviceInfo.createYesCommand();
  private final Command retryCommand = DeviceInfo.createNoCommand();

  private MenuCommand mainMenu;
  private MenuCommand recipientMenuItem;

  /**
   * Set once the listener has received onTaskDone or onCancel; handleCommand resets it before each
   * command and skips super when it is set.
   */
  private boolean finished = false;

  /**
   * Set by the sign-up choice; it marks the new provider as an account made from the phone and
   * selects the sign-up confirmation text.
   */
  private boolean signedUp = false;

  public DestinationEditForm(ListEntry destination, CogProviderData provider,
                             String presetValue,
                             ResultCallback listener, int mode, Image bkImage) {
    super("");

    session = SessionManager.getInstance();
    midlet = ShoZu.getInstance();

    this.destination = destination;
    this.provider = provider;
    this.presetValue = presetValue;
    this.mode = mode;
    this.listener = listener;
    // Created once per form, so a token entered in one step is seen by every later branch.
    emailVerification = new UserSettings(session.getFirstObject(1400L));

    if (null != bkImage) {
      setBackground(bkImage);
    }
    else {
      setBackground(ShoZu.phSiteIcon);
    }

    // Mode 202 starts at the web notice, 209 only asks for an email, 208 needs a token before the
    // form, and any other mode opens the form at once.
    if (mode == 202) {
      setTitle(destination.getName());

      webName = generateUniqueName();
      initWebAuthForm();
    }
    else if (mode == 209) {
      //ask for email address
      showEmailRequest();
    }
    else if (mode == 208) {
      autoRepaint = false;

      if (!emailVerification.hasToken()) {
        showEmailRequest();
      }
      else {
        buildForm();
      }
    }
    else {
      setTitle(destination.getName());
      
      if (provider != null) {
        originalName = provider.getName();
      }

      buildForm();

      addCommand2(cancelCommand);
    }
  }

  /**
   * Scans providers that share this destination and counts names containing the destination name.
   * A bare name counts as 1, and a numeric suffix counts as its value. With "Blog" and "Blog 3"
   * present, highest is 3 and the result is "Blog 4". With only "Blog" the result is "Blog 2", and
   * with none it is "Blog" unchanged.
   */
  private String generateUniqueName() {
    String name = destination.getName();
    CogObject[] libs = session.getObjects(1537L);
    Vector sameDestination = CogProviderData.getActionsFor(destination, libs);
    int highest = 0;

    for (int k = 0; k < sameDestination.size(); k++) {
      CogProviderData pr = (CogProviderData)sameDestination.elementAt(k);
      if (null == pr) {
        continue;
      }
      String providerName = pr.getName();
      int index = providerName.indexOf(name);
      try {
        if (index != -1) {
          index += name.length();
          // Any other non-numeric suffix makes parseInt throw; the catch below prints it and skips
          // that provider.
          int currValue = (index == providerName.length()) ? 1 : Integer.parseInt(providerName.substring(index).trim());
          if (currValue > highest) {
            highest = currValue;
          }
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    if (highest != 0) {
      name += " " + (highest + 1);
    }

    return name;
  }

  /**
   * Either shows the subtitle with the Add command, or, for special entries only, a sign-up notice
   * whose sole command returns to the caller.
   */
  private void initWebAuthForm() {
    infoItem.setFont(DeviceInfo.getSmallPlainFont());

    // special sites
    if (destination.getTitle().length() > 0 || destination.getRank() > 0 || !destination.isSpecial()) {
      infoItem.setText(destination.getSubtitle());
      addCommand2(cancelCommand);
      addSpacer();
      addItem(infoItem);
      addCommand2(addCommand);
      return;
    }

    infoItem.setText(ShoZu.strings.format("dstwebsu",
                                                new String[] { 
                                                  destination.getName(),
                                                  destination.getName() }, 
                                                  new int[0]));

    addSpacer();
    addItem(infoItem);
    addCommand2(webSignupBackCommand);
  }

  /**
   * Branches are tried in order and the first match wins. Mode 202 with an unselectable
   * destination saves at once under the unique web name, without showing fields.
   */
  private void handleAddPressed() {
    clearItems();
    removeCommand(addCommand);
    
    long rank = destination.getRank();
    boolean visible = destination.isVisible();

    if (mode == 202 && !destination.isSelectable()) {
      initNameField();
      submitDestination();
    }
    else if (destination.getTitle().length() == 0 && rank <= 0) {
      showWebAuthPrompt();
    }
    else if (visible) {
      //show account request
      showAccountRequest();
    }
    else if (rank == 1 || rank == 2) {
      //email address request
      if (!emailVerification.hasToken()) {
        showEmailRequest();
      }
      else {
        initNameField();
        submitDestination();
      }
    }
    else {
      if (!emailVerification.hasToken()) {
        showEmailRequest();
      }
      else {
        buildForm();
      }
    }
  }

  /**
   * Both commands added here lead to returnToCallingScreen, so this screen can only end the flow.
   */
  private void showWebAuthPrompt() {
    String title = ShoZu.strings.format("destination.webauth.bodytext", 
                                              new String[] { destination.getName(),
                                                             destination.getName() }, new int[0]);
    setTitle(destination.getName());
    clearItems();
    addSpacer();
    addHeader(title);
    addSpacer();
    addCommand2(doneCommand);
    addCommand2(finishCommand);
  }

  /**
   * A fresh emailItem is created each time, so a retry starts from an empty field;
   * changeEmailCommand cancels the whole flow.
   */
  private void showEmailRequest() {
    String title = ShoZu.strings.getString("destination.emailrequest.title");
    String displayText = ShoZu.strings.getString("destination.emailrequest.displaytext");

    setTitle(title);
    clearItems();

    addSpacer();
    addHeader(displayText);
    addSpacer();
    emailItem = new TextInputItem(DeviceInfo.localize("destination.emailrequest.title"), "", TextField.EMAILADDR);

    this.addItem(emailItem);
    addCommand2(sendEmailCommand);
    addCommand2(changeEmailCommand);
  }

  /**
   * Shows the token the user just typed. Confirm queues it to the session, and retry returns to
   * showEmailRequest.
   */
  private void showEmailConfirm() {
    clearItems();
    addCommand2(confirmEmailCommand);
    addCommand2(retryCommand);

    setTitle(ShoZu.strings.getString("destination.emailconfirm.title"));
    addSpacer();

    addHeader(ShoZu.strings.format("destination.emailconfirm.displaytext",
                                         new String[] { emailVerification.getToken() }, new int[0]));

    addSpacer();
    addHeader(ShoZu.strings.getString("destination.emailconfirm.displaytext2"));
  }

  /**
   * Does not clear items itself; handleAddPressed has already cleared them.
   */
  private void showAccountRequest() {
    setTitle(ShoZu.strings.getString("destination.acntrequest.title"));

    addSpacer();
    addHeader(ShoZu.strings.format("destination.acntrequest.displaytext",
                                         new String[] { destination.getName() }, new int[0]));
    addCommand2(accountCommand);
    addCommand2(signupCommand);
  }

  private void showAcceptPrompt() {
    clearItems();

    addSpacer();
    addHeader(destination.getDescription());
    addCommand2(acceptCommand);
    addCommand2(declineCommand);
  }

  /**
   * Leaves only okCommand, which hands the new provider to the listener.
   */
  private void showAddConfirm() {
    String confirmString = "";

    clearItems();

    removeCommand(cancelCommand);
    removeCommand(confirmCommand);
    removeCommand(saveCommand);

    addCommand2(okCommand);
    setTitle(destination.getName());
    addSpacer();

    addItem(new WrappedLabel(ShoZu.strings.getString("destination.addconfirm.bodytitle"), 0));

    if (!destination.isSelectable()) {
      if (destination.getTitle().length() > 0) {
        confirmString = ShoZu.strings.format("destination.addconfirm.nosignup.title",
                                                   new String[] { destination.getName() }, new int[0]) + 
                                                   "\n" + 
                                                   ShoZu.strings.format("destination.addconfirm.nosignup.subtitle",
                                                                              new String[] { destination.getName() }, new int[0]);
      }
      else {
        // An unselectable destination without a title has nothing to confirm, so the listener is
        // told at once and the screen keeps just the body title.
        listener.onTaskDone(provider, mode);
        finished = true;
      }
    }
    else if (destination.getRank() >= 1 && !destination.isVisible()) {
      confirmString = ShoZu.strings.format("destination.addconfirm.webauthentication",
                                                 new String[] { destination.getName(),
                                                                destination.getName() }, new int[0]);
    }
    else if (destination.isVisible() && signedUp) {
      confirmString = ShoZu.strings.format("destination.addconfirm.signup",
                                                 new String[] { destination.getName() }, new int[0]);
    }
    else {
      confirmString = ShoZu.strings.format("destination.addconfirm.normal",
                                                 new String[] { destination.getName(), mediaTypeDescription() }, new int[0]);
      setTitle(ShoZu.strings.getString("destination.addconfirm.normal.title"));
    }

    addSpacer();
    addHeader(confirmString);
  }

  /**
   * Falls back to "photos" when neither flag is set.
   */
  private String mediaTypeDescription() {
    if (destination.isImages() && destination.isVideos()) {
      return "videos and photos";
    }
    if (destination.isVideos()) {
      return "videos";
    }
        
    return "photos";
  }


  /*
  * @return false if validation fails
  */
  private boolean saveDestination() {
    boolean modified = false;
    String name = nameItem.getText();
    String[] values = null;
    SettingsRecord[] actions = destination.getActions();
    int count = 0;
    boolean verifiedWebsite = false;

    if (null != fieldItems) {
      count = fieldItems.length;
      values = new String[count];
    }

    // validate fields

    if (null != name && name.length() != 0) {

      // keeping the edited destination's own name is allowed, any other name must be unused
      if ((null == originalName || !name.equals(originalName)) && CogProviderData.nameExists(name, session)) {
        ShoZu.getInstance().showAlertScreen(ShoZu.strings.getString("samefield"), this);
        return false;
      }

      // An unselectable destination in mode 202 is saved as a website entry; its typed values are
      // discarded below.
      verifiedWebsite = (!destination.isSelectable() && mode == 202);

      for (int i = 0; i < count; i++) {
        String value = fieldItems[i].getText();

        if (null != savedValues && value != savedValues[i]) {
          modified = true;
        }

        SettingsRecord ar = actions[i];

        // An empty field is rejected only when its record is enabled. Optional empty fields leave
        // a null in values.
        if (value.length() == 0) {
          if (ar.isEnabled()) {
            ShoZu.getInstance().showAlertScreen(ShoZu.strings.getString("emptyfield"), this);
            return false;
          }
          // we allow blank optional fields
        }
        else {
          // must be comma separated list of valid addresses
          if (ar.getVersion() == 5 ||
              ar.getVersion() == 2) {
            value = TextUtils.joinWithCommas(value);

            String[] strs = TextUtils.split(value, ',');
            for (int k = 0; k < strs.length; k++) {
              if (!TextUtils.isValidEmail(strs[k])) {
                ShoZu.getInstance().showAlertScreen(ShoZu.strings.getString("emptyaddresse"), this);
                return false;
              }
            }
          }
          values[i] = value.trim();
        }
      }

      // Outside mode 203 a new provider is built. A website entry gets status 3; otherwise premium
      // gets 0, special gets 1, and any other keeps the constructor default.
      if (mode != 203) {
        provider = new CogProviderData(session.getNextObjectId(), 5025L);
        if (verifiedWebsite) {
          provider.setStatus(3L);
        }
        else {
          if (signedUp) {
            provider.setAccountFromPhone(true);
          }
          if (destination.isPremium()) {
            provider.setStatus(0L);
          }
          else if (destination.isSpecial()) {
            provider.setStatus(1L);
          }
        }
      }
      else if (modified) {
        provider.setStatus(1L);
      }

      if (mode != 203) {
        provider.setName(nameItem.getText());
        provider.setAddDetails(destination.isHidden());
        provider.setCommentsOn(destination.isSynced());
        // Places the destination id in the upper bits; id 5 becomes 327680.
        provider.setId(destination.getId() << 16);
        provider.setDescription(destination.isEnabled());
        provider.setImages(destination.isImages());
        provider.setVideos(destination.isVideos());
      }
      else if (!provider.getName().equals(nameItem.getText())) { //edit
        provider.setName(nameItem.getText());
      }

      // Website entries store an array of nulls sized to the action list instead of typed values.
      if (verifiedWebsite) { //website
        values = new String[destination.getActions().length];

      }

      provider.setTags(values);

      // The first provider that handles images gets media flag bit 1, and the first that handles
      // videos gets bit 2, when no primary or secondary provider exists.
      if (mode != 203) {
        CogProviderData primary = CogProviderData.loadPrimary(session, false);
        CogProviderData secondary = CogProviderData.loadSecondary(session, false);

        if (null == primary && destination.isImages()) {
          provider.setMediaFlags(provider.getMediaFlags() | 1L);
        }
        if (null == secondary && destination.isVideos()) {
          provider.setMediaFlags(provider.getMediaFlags() | 2L);
        }
      }
    }
    else {
      ShoZu.getInstance().showAlertScreen(ShoZu.strings.getString("emptyfield"), this);
      return false;
    }

    // Event 5 updates the record for an edit and event 3 adds one; an event 7 follows, with
    // payload 10000 unless the session is suspended.
    DataEvent e = new DataEvent((mode == 203) ? 5 : 3, 
                                provider.toRecord());
    session.enqueue(e);
    
    if (!session.isSuspended()) {
      session.enqueue(new DataEvent(7, new Long(10000L)));
    }
    else {
      session.enqueue(new DataEvent(7, null));
    }
    
    return true;
  }

  /**
   * For destination id 100 outside mode 209, a placeholder or blank name is replaced by a name
   * built from a version-5 email field. When several such fields are filled, the last one wins.
   * Errors are printed and ignored.
   */
  public void hide() {
    try {
      if (mode != 209 && destination.getId() == 100L) {
        if (null == nameItem) {
          initNameField();
        }
        if ("Email Address".equals(nameItem.getText()) ||
            "".equals(nameItem.getText().trim())) {
          SettingsRecord[] actions = destination.getActions();
          for (int i = 0; i < actions.length; i++) {
            if (null != actions[i] &&
                null != fieldItems && 
                5 == actions[i].getVersion()) {
              TextInputItem field = fieldItems[i];
              String emailName = null;
              if (null != field &&
                  !"".equals(field.getText())) {
                emailName = capitalizeEmailName(field.getText());
                nameItem.setText(emailName);
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

  private String capitalizeEmailName(String email) {
    String result = "";

    if (null == email || -1 == email.indexOf("@"))
      return result;

    String name = email.substring(0, email.indexOf("@"));

    // replace all . with a space
    while (-1 != name.indexOf(".")) {
      name = TextUtils.replaceFirst(name, ".", " ");
    }

    char[] nameChars = name.toCharArray();
    nameChars[0] = Character.toUpperCase(name.charAt(0));
    for (int i = 0, len = nameChars.length; i < len - 1; i++) {
      if (nameChars[i] == ' ') {
        nameChars[i + 1] = Character.toUpperCase(name.charAt(i + 1));
      }
    }

    result = new String(nameChars);
    return result;
  }

  /**
   * Rebuilds the screen from the action records. In mode 208 the name field comes after the fields
   * and version-2 fields are hidden. Save is offered as a command or as a menu item.
   */
  private void buildForm() {
    clearItems();
    MenuCommand subMenu = null;

    addCommand2(cancelCommand);

    initNameField();

    addSpacer();

    if (mode != 208) {
      WrappedLabel nameLabel = new WrappedLabel(ShoZu.strings.getString("dstname") + ":");
      nameLabel.setFont(DeviceInfo.getSmallBoldFont());
      addItem(nameLabel);
      addItem(nameItem);
    }
    addSpacer();

    if (mode == 203 && 
        !destination.isSelectable()) {
      String subMessage = ShoZu.strings.format("destination.addconfirm.nosignup.subtitle",
                                                     new String[] { destination.getName() }, new int[0]);
      addLabel(subMessage, 0);
      addSpacer();
    }

    SettingsRecord[] actions = destination.getActions();
    fieldItems = new TextInputItem[actions.length];
    readOnlyFlags = new boolean[actions.length];
    String label = null;
    WrappedLabel labelItem = null;
    boolean setFlag = false;

    // When editing, the provider's stored tags supply savedValues for prefilling and change
    // detection.
    if (null != provider) {
      savedValues = provider.getTags();
    }

    for (int i = 0, len = actions.length; i < len; i++) {
      label = actions[i].getLabel();

      // A non-blank label gets ": " added, plus the optional sublabel when the record is not
      // enabled.
      if (label.toString().trim().length() != 0) {
        label += ": ";
        if (!actions[i].isEnabled()) {
          label += ShoZu.strings.getString("destination.optional.sublabel");
        }
      }

      fieldItems[i] = new TextInputItem(label, "", TextField.ANY);

      // default value from the template, replaced by saved or known values
      String initValue = actions[i].getValue();

      // Editing prefills each field from the stored tags when any exist.
      if (mode == 203) {
        readOnlyFlags[i] = false;
        try {
          if (null != savedValues && savedValues.length > 0) {
            initValue = savedValues[i];
          }

        }
        catch (IllegalArgumentException e) {
        }
      }
      else { // add process
        // When adding, version-2 fields take the verified email token and version-5 fields take
        // presetValue. A non-empty preset sets setFlag, which in mode 208 replaces the recipient
        // menu with a plain save command.
        if (2 == actions[i].getVersion()) {
          if (emailVerification.hasToken()) {
            initValue = emailVerification.getToken();
          }
        }
        else if (5 == actions[i].getVersion() &&
                 null != presetValue) {
          initValue = presetValue;
          if (null != initValue && initValue.length() > 0) {
            setFlag = true;
          }
        }
      }

      // Fields with an empty label are never added or filled, so they stay off-screen with empty
      // text.
      if (null != label && label.length() > 0) {
        labelItem = new WrappedLabel(label);
        labelItem.setFont(DeviceInfo.getSmallBoldFont());

        // Version-1 records are entered in password mode.
        fieldItems[i].setPasswordMode(actions[i].getVersion() == 1);

        fieldItems[i].setText(initValue);
        // Hidden version-2 fields in mode 208 still hold the token, so it is saved.
        if (mode != 208 ||
            2 != actions[i].getVersion()) {
          addItem(labelItem);
          addItem(fieldItems[i]);
        }
      }

      addSpacer();
    }
    
    if (mode == 208) {
      WrappedLabel labelItem1 = new WrappedLabel(ShoZu.strings.getString("emaildstname") + ":");
      labelItem1.setFont(DeviceInfo.getSmallBoldFont());
      
      addItem(labelItem1);
      addItem(nameItem);

      mainMenu = new MenuCommand(this, ShoZu.strings.getString("mainm"), null);

      // Menu positions 1401 and 1402 come back through onMenuAction.
      if (!setFlag) {
        recipientMenuItem = new MenuCommand(1, 
                                            1401, null, 
                                            ShoZu.strings.getString("sendemail.addrecipient"), 
                                            this);
        mainMenu.addChild(recipientMenuItem);
        subMenu = new MenuCommand(2, 1402, null, 
                                  ShoZu.strings.getString("zucast.save.opt"),
                                  this);
        mainMenu.addChild(subMenu);
        setMenu(mainMenu);
      }
      else {
        addCommand2(saveCommand);
      }
    }
    else {
      addCommand2(saveCommand);
    }
  }

  /**
   * Precedence is the provider's name, then webName, then the destination name; the last two also
   * become the title.
   */
  private void initNameField() {
    if (provider != null) {
      nameItem.setText(provider.getName());
    }
    else if (null != webName) {
      nameItem.setText(webName);
      setTitle(webName);
    }
    else {
      nameItem.setText(destination.getName());
      setTitle(destination.getName());
    }
  }

  public void itemStateChanged(Item item) {
  }

  /**
   * Position 1401 opens a contact picker seeded from the first field, and its choice arrives in
   * onResult. Position 1402 saves.
   */
  public void onMenuAction(MenuCommand m) {
    switch (m.getPosition()) {
    case 1401:
      if (((CogMIDlet)midlet).hasFilePermission()) {
        ContactPicker picker = new ContactPicker(midlet, ShoZu.strings.getString("eaddress"), 0, this, this, fieldItems[0].getText());
        MainCanvas.getInstance().setScreen(picker);
      }
      else {
        midlet.showSwitchHelp("cntcts");
      }
      break;
    case 1402:
      submitDestination();

      break;
    }
  }

  /**
   * Runs this form's handling first, and passes the command to super only if the listener was not
   * already told.
   */
  public void handleCommand(Command c, boolean onTop, Screen s) {
    if (null != c) {
      finished = false;
      onCommand(c, s);
      if (!finished) {
        super.handleCommand(c, onTop, s);
      }
    }
  }

  /**
   * Rank 0 goes straight to the form; higher ranks need an email token first.
   */
  private void handleAccountChoice() {
    clearItems();
    removeCommand(accountCommand);
    removeCommand(signupCommand);

    if (0 == destination.getRank()) {
      buildForm();
    }
    else {
      if (!emailVerification.hasToken()) {
        showEmailRequest();
      }
      else {
        buildForm();
      }
    }
  }

  /**
   * Rank 0 shows the destination's description for acceptance before the form.
   */
  private void handleSignupChoice() {
    signedUp = true;
    clearItems();
    removeCommand(accountCommand);
    removeCommand(signupCommand);

    fromMailRequest = true;

    if (0 == destination.getRank()) {
      showAcceptPrompt();
    }
    else {
      if (!emailVerification.hasToken()) {
        showEmailRequest();
      }
      else {
        buildForm();
      }
    }
  }

  /**
   * Stops when validation fails; the alert has already been shown. Adding shows the confirmation
   * screen, while editing reports the provider straight away.
   */
  private void submitDestination() {
    if (!saveDestination()) {
      return;
    }

    if (mode != 203) {
      showAddConfirm();
    }
    else {
      listener.onTaskDone(provider, mode);
    }
  }

  /**
   * Cancel, decline and change-email all end the flow through onCancel, and ok ends it through
   * onTaskDone.
   */
  public void onCommand(Command command, Screen curr) {
    if (command == addCommand) {
      handleAddPressed();
    }
    else if (command == cancelCommand ||
             command == declineCommand || 
             command == changeEmailCommand) {
      listener.onCancel();
      finished = true;
    }
    else if (command == okCommand) {
      listener.onTaskDone(provider, mode);
      finished = true;
    }
    else if (command == accountCommand) {
      handleAccountChoice();
    }
    else if (command == signupCommand) {
      handleSignupChoice();
    }
    else if (command == sendEmailCommand) {
      // The token is kept locally only after it passes validation; it is queued only when the user
      // confirms.
      if (validateEmailAddress(emailItem.getText())) {
        removeCommand(sendEmailCommand);
        removeCommand(changeEmailCommand);
        
        emailVerification.setToken(emailItem.getText());
        showEmailConfirm();
      }
    }
    else if (command == confirmEmailCommand) {
      removeCommand(confirmEmailCommand);
      removeCommand(retryCommand);

      session.enqueue(new DataEvent(5, emailVerification.toRecord()));

      // Mode 209 only collects the email, so it ends here with whatever provider was passed in.
      if (mode == 209) {
        listener.onTaskDone(provider, mode);
        finished = true;
        return;
      }

      // Rank 1 or higher saves at once with template and token values instead of showing the form.
      if (destination.getRank() >= 1) {
        initNameField();
        submitDestination();
      }
      else {
        buildForm();
      }
    }
    else if (command == retryCommand) {
      removeCommand(confirmEmailCommand);
      removeCommand(retryCommand);

      showEmailRequest();
    }
    else if (command == acceptCommand) {
      removeCommand(acceptCommand);
      removeCommand(declineCommand);

      buildForm();
    }
    else if (command == saveCommand) {
      submitDestination();
    }
    else if (command == backCommand || 
             command == doneCommand ||
             command == finishCommand || 
             command == webSignupBackCommand) {
      returnToCallingScreen();
    }
  }

  /**
   * Shows the invalid-address alert and returns false for a null, empty or invalid address.
   */
  private boolean validateEmailAddress(String s) {
    if (null == s || 0 == s.length() || !TextUtils.isValidEmail(s)) {
      ShoZu.getInstance().showAlertScreen(ShoZu.strings.getString("emptyaddresse"), this);
      return false;
    }

    return true;
  }

  public void returnToCallingScreen() {
    listener.onCancel();
    finished = true;
  }

  public void onCancel() {
    // NOTE: ignored
  }

  public void onTaskDone(Object result, int destination) {
    // NOTE: ignored
  }

  /**
   * Writes the picked contact into every version-5 field, so it relies on buildForm having created
   * fieldItems.
   */
  public void onResult(String result, int resultCode) {

    SettingsRecord[] actions = destination.getActions();
    
    for (int i = 0; i < actions.length; i++) {
      if (5 == actions[i].getVersion()) {
        fieldItems[i].setText(result);        
      }
    }
  }
}
