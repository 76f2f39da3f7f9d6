/*
 * Runs an activation screen on top of the session manager: construction resets and starts the
 * session, registers this form as a listener and enqueues an activation request, after which
 * session events move the flow forward. Event 1 sends settings, syncs a fixed batch of template
 * records, enqueues a version request when none is stored and schedules a resend task. Event 6
 * carrying class id 1400 switches to the sending view, and event 12 shows an error view. The flags
 * activated, sending, cancellable and deactivated gate each step, while the commands swap between
 * the pre-activation, paused, deactivating and error views.
 */
import java.util.Timer;

import javax.microedition.lcdui.Command;

public class ActivationProgressForm 
	extends ItemListScreen
	implements CommandHandler2, EventListener2, MenuListener
{
	private ShoZu owner;
	private SessionManager session;
	
	private Command 
		okCommand 	   = DeviceInfo.createYesCommand(),
		cancelCommand  = DeviceInfo.createNoCommand(),
		cancelActivationCommand = DeviceInfo.createCancelCommandDefault(),
		retryCommand   = DeviceInfo.createYesCommand(),
		resumeCommand  = DeviceInfo.createNoCommand(),
	    tryAgainCommand = DeviceInfo.createPositiveCommand("tryagain");
	
	/**
	 * activated stops a repeated event 1 from running twice; cancellable picks whether cancel
	 * pauses (true) or deactivates (false); deactivated is checked between steps so later work is
	 * skipped once deactivation has begun.
	 */
	private boolean 
		activated,
		sending,
		cancellable,
		deactivated;
	
	/**
	 * Label shown when cancelling for info purposes.
	 */
	private WrappedLabel cancelForm;
	private Command closeCommand = new Command(ShoZu.strings.getString("ok"), Command.OK, 1);
	private String configId;
	private String configName;
	
	/**
	 * A cancelled java.util.Timer cannot schedule again, so the resume path creates a fresh one;
	 * cancelTimer leaves this field null.
	 */
	Timer timer = new Timer();
	/**
	 * Overwritten by every constructor, so it refers to the form built last.
	 */
	private static ActivationProgressForm instance;
	
	public ActivationProgressForm(String conf, String prov, String container) {
		super(container);
		owner = ShoZu.getInstance();
		session = SessionManager.getInstance();
		configId = conf;
		configName = prov;
		instance = this;
		init();
	}

	
	/**
	 * With empty ids, init sends contact type 2 and provider id " ".
	 */
	public ActivationProgressForm(String container) {
		this("", "", container);
	}
	
	/**
	 * Runs once event 6 arrives after activation; it removes the cancel and retry controls first,
	 * so the user cannot back out while sending.
	 */
	void startSending() {
		sending= true;
		cancellable = false;
		cancelTimer();
		removeCommand(tryAgainCommand);
		removeCommand(cancelActivationCommand);
		removeCommand(confirmCommand);
		
		// If the scratch write fails, the error view is shown and the close command is not added.
		try {
			session.setScratchLong(32, 1L);
		} catch (Exception e) {
			showError(ShoZu.strings.getString("senderror"));
			return;
		}
		
		addCommand2(closeCommand );
		showActivationText();
		ShoZu.strings.update(session);
	}
	
	public void onEvent(int event, Object source, Object data) {
		// Handles event 1 only on its first arrival and only before any deactivation.
		if (event == 1 && !activated && !deactivated) {
			activated = true;
			// deactivated is read again before each step, so a deactivation recorded in the
			// meantime skips the remaining sends.
			if (!deactivated) {
				session.sendSettings();
				session.checkFilePermission();
			}
			if (!deactivated) {
				try {
					sendRequests();
				} catch (Exception e) {
					SessionManager.getLogger().logError(this,"creEventCallBack", e);
					showError(ShoZu.strings.getString("senderror"));
					return;
				}
			}
			
			// Enqueues event 7 and schedules a ResendTask 300000 ms later, only while the form is
			// still cancellable.
			if (!deactivated && cancellable) {
				session.enqueue(new DataEvent(7, null));
				timer.schedule(new ResendTask(this), 300000); // 5 minutes

			}
		}
		else if (event == 6 && activated && !sending) {
			// Objects of any other class id are ignored here.
			if (((CogObject) data).getClassId() == 1400L) {
				this.startSending();
			}
		}
		else if (event == 12) {
			removeCommand(tryAgainCommand);
			LabeledLong labeledLong = (LabeledLong) data;
			// Before activation every error label is shown; after activation, values 4000 and 5004
			// are tolerated and leave the view unchanged.
			if (!activated) {
				showError(ShoZu.strings.getString(labeledLong.getLabel()));
				return;
			}
			if (labeledLong.getValue() != 4000L 
					&& labeledLong.getValue() != 5004L) {
				showError(ShoZu.strings.getString(labeledLong.getLabel()));
				return;
			}
		}
		else if (event == 2 && deactivated) {
			// Event 2 after deactivate() completes the deactivation started by enqueuing event 10.
			this.returnToCallingScreen();
		}
	}

	public void onValueEvent(int event, Object data) {
	}

	/**
	 * Also re-run by the "accept" menu action, so it resets the flags and restarts the session
	 * each time.
	 */
	private void init() {
		activated = false;
		cancellable = true;
		sending = false;

		session.resetSession();
				
		session.start();
		session.addListener(this);

		// A non-empty config id gives contact type -1 and uses the id as provider; "" gives type 2
		// and provider " ".
		long contactTypeId = configId.length() > 0 ? -1L : 2L;
		String providerId = configId.length() > 0 ? configId : " ";
		DataEvent event;
		event = new DataEvent(
				1,
				new ActivateRequest(
						contactTypeId,
						SessionManager.resources.getInt("configid"),
						configId,
						configName,
						providerId
				));
		session.enqueue(event);
		showPreActivation();
	}

	/**
	 * retryCommand and okCommand come from the same factory, so resume, retry, close and cancel
	 * are matched by identity (==), while confirm and cancel-activation are matched with equals.
	 */
	public void handleCommand(Command command, boolean hasMenu, Screen screen) {
		if (command == null) {
			return;
		}
		else if (confirmCommand.equals(command)) {
			confirmMenu();
		}
		else if (cancelActivationCommand.equals(command)) {
			cancel();
		}
		else if (command == resumeCommand) {
			removeCommand(retryCommand);
			removeCommand(resumeCommand);
			showPreActivation();
			cancellable = true;
			timer = new Timer();
			timer.schedule(new ResendTask(this), 300000); // 5 minutes
			session.start();
		}
		else if (command == retryCommand) {
			// cancel() has already cleared cancellable, so calling it again goes straight to
			// deactivate().
			cancel();
		}
		else if (command == closeCommand || command == cancelCommand) {
			// The listener is removed before leaving, so later session events no longer reach this
			// form.
			session.removeListener(this);
			owner.ensureStore();
			MainCanvas.getInstance().setScreen(new DestinationScreen(false));
		}
		else if (command == tryAgainCommand) {
			retry();
		}
		else {
			super.handleCommand(command, hasMenu, screen);
		}
	}

	private void deactivate() {
		
		// The session is marked cancelled before the flag is set, then event 10 is enqueued; its
		// reply, event 2, returns to the calling screen.
		session.markCancelled();
		deactivated = true;
		cancellable = false;
		
		cancelTimer();
		
		setTitle(ShoZu.strings.getString("deactivate"));
		setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
		
		clearItems();

		/*
		 * setup commands
		 */
		removeCommand(cancelActivationCommand);
		removeCommand(retryCommand);
		removeCommand(resumeCommand);
		removeCommand(tryAgainCommand);
		clearMenu();
		
		addSpacer();
		addHeader(ShoZu.strings.getString("deactivatingtitle")); 

		session.resetSession();
		// Starts the session only if it is stopped, for example after cancel() paused it.
		if (session.isStopped()) {
			session.start();
		}
		session.enqueue(new DataEvent(10, this));
	}

	public void onMenuAction(MenuCommand menu) {
		// Menu entries are matched by their localized text, so each comparison uses the current
		// string table.
		if (menu.getText().equals(ShoZu.strings.getString("exit"))) {
		    owner.exitApp(false);
		}		
		else if (menu.getText().equals(ShoZu.strings.getString("help"))) {
			owner.onResult(true, this);
		}
		else if (menu.getText().equals(ShoZu.strings.getString("decline"))) {
			owner.openScreen(1, false);
		}
		else if (menu.getText().equals(ShoZu.strings.getString("accept"))) {
			init();
		}
	}

	private void retry() {
		deactivate();
	}

	protected void returnToCallingScreen() {
		clearMenu();
		session.removeListener(this);
		super.returnToCallingScreen();
	}

	/**
	 * The first cancel pauses: it stops the session and offers retry and resume. Any later cancel,
	 * once cancellable is false, deactivates instead.
	 */
	private void cancel() {
		removeCommand(cancelActivationCommand);
		removeCommand(tryAgainCommand);
		if (cancellable) {
			cancellable = false;
			cancelTimer();
			clearItems();
			addSpacer();
			cancelForm = new WrappedLabel(ShoZu.strings.getString("cancelact"));
			addItem(cancelForm);
			addCommand2(retryCommand);
			addCommand2(resumeCommand);
			session.stop();
		}
		else {
			deactivate();
		}		
	}

	/**
	 * @return true if request were successfully sent.
	 * @throws Exception 
	 */
	private boolean sendRequests() throws Exception {
		
		// Returns false when deactivation is seen before a batch; every record is built with owner
		// 5025 and synced in this order, and exceptions propagate to onEvent.
		if (this.deactivated) {
			return false;
		}
		
		sendRequest(new UserSettings(5025).toRecord());
		sendRequest(new ViewContainer(5025).toRecord());

		if (this.deactivated) {
			return false;
		}
		sendRequest(new BufferSizeRecord(5025).toRecord());
		sendRequest(new ListEntry(5025).toRecord());
		sendRequest(new CogProviderData(5025).toRecord());
		sendRequest(new ProfileItem(5025).toRecord());
		sendRequest(new ItemRecord(5025).toRecord());
		sendRequest(new Channel(5025).toRecord());
		sendRequest(new ChannelItem(5025).toRecord());
		sendRequest(new MediaItem(5025).toRecord());
		sendRequest(new Article(5025).toRecord());
		sendRequest(new SettingsList(5025).toRecord());
		sendRequest(new ScheduleRecord(5025).toRecord());
		sendRequest(new UsageRecord(5025).toRecord());
		sendRequest(new PropertyRecord(5025).toRecord());
		

		if (this.deactivated) {
			return false;
		}
		// The destinations tree read here supplies the version object for ensureVersion.
		XmlElement destinationTree = owner.readDestinations();
		
		ensureVersion(session, destinationTree);
		
		return true;
	}

	
	private void sendRequest(CogObject object) {
		if (!deactivated) {
			session.syncObject(object);
		}
	}

	/**
	 * Enqueues event 3 with a version request only when session.findObject finds no class-2048
	 * object matching the criterion built from 0 and 1538.
	 */
	public static void ensureVersion(
			SessionManager session, 
			XmlElement xmlTree) throws Exception 
	{
		CogObject request;
		
		if (session.findObject(
				2048L,
				MatchCriterion.forLong(0, 1538L)
				) == null) {
			request = buildVersionRequest(session, xmlTree);
		
			session.enqueue(new DataEvent(
					3,
					request
			));
		}
	}

	
	public static CogObject buildVersionRequest(
			SessionManager session, XmlElement dataTree)
		throws Exception 
	{
		// Requires a "version" child holding an "object" child; the request gets owner 5025, the
		// PDU class id, the next object id and the session's state for that class.
		dataTree = dataTree.findChild("version").findChild("object");
		PduMessage pdu = new PduMessage(11, dataTree);
		
		//convert PduMessage to a CogObject
		CogObject request = new CogObject(
				5025L,
				pdu.getClassId(),
				session.getNextObjectId(),
				session.getClassState(pdu.getClassId()));
		request.setFromXml(pdu.getBody());
		return request;
	}


	/**
	 * @param session
	 * @param dataTree
	 * @throws Exception
	 */
	public static void loadDestination(
			SessionManager session, 
			XmlElement dataTree
			) throws Exception 
	{
		// Builds the request the same way as buildVersionRequest, but directly from the given
		// tree.
		PduMessage pdu = new PduMessage(11, dataTree);
		
		//convert PduMessage to a CogObject
		CogObject request = new CogObject(
				5025L,
				pdu.getClassId(),
				session.getNextObjectId(),
				session.getClassState(pdu.getClassId()));
		request.setFromXml(pdu.getBody());

		//check if requested info is already stored
		ListEntry destination = 
			new ListEntry(request);

		// The destination is enqueued as event 14 only when no class-1538 object matches its id,
		// so a destination already stored is not loaded twice.
		if (session.findObject(
				1538L,
				MatchCriterion.forLong(0, destination.getId())
				) == null) {
			SessionManager.getLogger().log(
					0,
					"load destination: " +destination.getName()
					+" (" +Runtime.getRuntime().freeMemory() +")");
			session.enqueue(new DataEvent(
					14,
					request
			));
		}
	}

	/**
	 * Replaces the content with the error text and offers only the try-again command, which leads
	 * to retry() and then to deactivation.
	 */
	private void showError(String error) {
		clearItems();
		addSpacer();

		clearMenu();

		addItem(new WrappedLabel(ShoZu.strings.getString("activationerror"), 0));
		addHeader(error);
		addCommand2(tryAgainCommand);
		clearMenu();
	}

	private void showActivationText() {
		clearItems();
		addSpacer();
		
		clearMenu();
		
		addItem(new WrappedLabel(
				ShoZu.strings.getString("atext1"),
				0
				));
		
		addHeader(ShoZu.strings.getString("atext2"));
		addHeader(ShoZu.strings.getString("atext3"));
	}

	/**
	 * Adds the cancel-activation command each time it is shown, which covers the resume path.
	 */
	private void showPreActivation() {
		clearItems();
		addCommand2(cancelActivationCommand);
		clearMenu();
		addSpacer();
		
		setStatus(ListScreen.ACTIVATING, true);

		addSpacer();
		
		addItem(new WrappedLabel(
				ShoZu.strings.getString("preatext1"),
				0));

		addHeader(ShoZu.strings.getString("preatext2"));
	}

	/**
	 * Any Throwable from cancel is swallowed, and timer is null afterwards, so a new Timer is
	 * needed before scheduling again.
	 */
	private void cancelTimer() {
		try {
			if (timer != null) {
				timer.cancel();
			}
		} catch (Throwable t) {
		}
		timer = null;
	}

	
}
