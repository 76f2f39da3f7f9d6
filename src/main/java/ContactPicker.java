/*
 * Lists the phone's contacts as a checklist and returns the chosen emails, phone numbers or postal
 * addresses, depending on mode, as one comma-separated string to a callback. The constructor
 * registers for session events and shows a wait status. show queues event 1005, and onValueEvent
 * answers it by running loadContacts, clearing the status and unregistering, so contacts are read
 * only after the screen is visible. loadContacts fills the CheckList with names and the entries
 * vector with the matching values at the same indexes. onCommand reads the checked indexes back
 * through entryAt.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMItem;

/**
 * Presenting the PIM contacts as checkbox list, callback receives the selected
 * values as a comma separated string.
 */



public class ContactPicker extends ItemListScreen implements MenuListener, EventListener2 {

	private final Command primaryCommand = DeviceInfo.createOkCommand();
	/**
	 * Select is added only for device type 22, and both command paths treat it exactly like the OK
	 * command.
	 */
	private final Command selectCommand = new Command("Select", Command.OK, 1);
	private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

	private Screen parent = null;
	private ResultCallback callback = null;

	private ShoZu app;
	private int mode;
	private int count = 0;
	private SessionManager manager;
	private String initial = "";
	private CheckList list;
	private final Command optionsCommand = DeviceInfo.createItemCommand();
	private MenuScreen menu = null;
	MenuCommand menuRoot = null;
	    
	/**
	 * Index i holds the value for the contact labelled at index i of the CheckList, because label
	 * and value are appended in the same loop pass.
	 */
	Vector entries = new Vector();


	public ContactPicker(ShoZu app, String title, int mode, ResultCallback callback,
			Screen parent, String initial) {

		super(title);
		this.initial = initial;
		this.mode = mode;
		manager = SessionManager.getInstance();

		this.callback = callback;
		this.app = app;
		this.parent = parent;

		manager.addListener(this);
		// The wait status stays until onValueEvent has loaded the contacts and clears it.
		setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
		autoRepaint = false;

		// Device types 2 and 17 get an options menu plus cancel instead of OK and cancel soft
		// commands; OK in that menu (1001) is routed back through onCommand.
		if (SessionManager.getDeviceType() == 2 || SessionManager.getDeviceType() == 17) {
			menuRoot = new MenuCommand(this, ShoZu.strings.getString("mainm"), null);
		    menu = new MenuScreen(app.getDisplayManager(), menuRoot);
	        menuRoot.insertChild(new MenuCommand(1, 1001, null, ShoZu.strings.getString("ok"), this));
	        menuRoot.insertChild(new MenuCommand(2, 1002, null, ShoZu.strings.getString("markunmark"), this));
	        menuRoot.insertChild(new MenuCommand2(3, 1106, this));
	        menuRoot.insertChild(new MenuCommand(4, 1003, null, ShoZu.strings.getString("help"), this));
	        menuRoot.insertChild(new MenuCommand(5, 1004, null, ShoZu.strings.getString("exit"), this));
	        addCommand2(optionsCommand);
	        addCommand2(cancelCommand);
	        
		} else {
			addCommand2(primaryCommand);
			addCommand2(cancelCommand);
			if (SessionManager.getDeviceType() == 22)
				addCommand2(selectCommand);
		}
		repaint();
	}


	public void onCommand(Command command, Screen activeScreen) {

		if (command == primaryCommand || command == selectCommand) {
			switch (mode) {
			case 0:
				// Mode 0 appends to the initial text, with a comma before each value unless
				// initial is blank and it is the first value: initial "a@x" with checked b and c
				// gives "a@x,b,c", and empty initial gives "b,c".
				int[] selectedIndexes = list.getSelectedIndexes();

				StringBuffer labels = new StringBuffer(initial);

				for (int i = 0; i < selectedIndexes.length; i++) {

					if (!"".equals(initial.trim()) || i > 0)
						labels.append(",");

					labels.append(entryAt(selectedIndexes[i]));
				}

				if (callback != null)
					callback.onResult(labels.toString(), mode);

				app.showScreen(parent);
				break;

			case 1:

				// An empty selection shows an alert and keeps this screen open.
				if (list.getSelectedIndexes().length == 0) {
					app.showAlertText(ShoZu.strings.getString("emptyaddress"));
					return;
				}
				int[] selectedIndexes2 = list.getSelectedIndexes();
				StringBuffer labels2 = new StringBuffer();

				// Only the selected values are joined, without the initial text; two numbers give
				// "n1,n2".
				for (int i = 0; i < selectedIndexes2.length; i++) {

					if (i > 0)
						labels2.append(",");
					labels2.append(entryAt(selectedIndexes2[i]));
				}


				if (callback != null)
					callback.onResult(labels2.toString(), mode);

				break;

			case 2:
				if (list.getSelectedIndexes().length == 0) {
					app.showAlertText(ShoZu.strings.getString("emptyaddress"));
					return;
				}
				break;
			}

		} else if (command == cancelCommand) {
			app.showScreen(parent);
			
		} else if (command == optionsCommand) {
            menu.setSelected(this);
            
            // Device types 5 and 10 show the menu with a back entry.
            if (SessionManager.getDeviceType() == 5 || SessionManager.getDeviceType() == 10) {
				menu.showListWithBack(menuRoot, false);
            } else {
				menu.showList(menuRoot);
            }
		}
	}


	private String entryAt(int index) {
		return (String) entries.elementAt(index);
	}

	public void onMenuAction(MenuCommand command) {

		switch (command.getPosition()) {
			case 1001: onCommand(primaryCommand, this); break;
	        case 1003: app.onResult(false, this); break;
			case 1004: app.exitApp(false); break;
		}
	}
	
	
	/**
	 * Select is mapped onto the primary command so both reach the same onCommand branch; anything
	 * else goes to the base screen.
	 */
	public void handleCommand(Command command, boolean back, Screen invoker) {

		if (primaryCommand.equals(command) || selectCommand.equals(command)) {
			onCommand(primaryCommand, this);

		} else if (cancelCommand.equals(command)) {
			app.showScreen(parent);

		} else {
			super.handleCommand(command, back, invoker);
		}
	}

	/**
	 * Lookup contacts and collect them for display as checkbox element.
	 */

	private void loadContacts() {

		Enumeration contacts = null;
		contacts = PimContacts.openDefaultContactList();

		if (contacts == null) {
			app.showAlertScreen(ShoZu.strings.getString("nocontacts"), parent);
			return;
		}

		// Device type 1, or a list that has NAME but not FORMATTED_NAME, builds labels from NAME;
		// otherwise FORMATTED_NAME is used. If the chosen field is unsupported the picker alerts
		// and stops, and the same test is repeated for each contact below.
		if (SessionManager.getDeviceType() == 1 || (PimContacts.isDefaultFieldSupported(Contact.NAME) &&
				! PimContacts.isDefaultFieldSupported(Contact.FORMATTED_NAME))) {

			if (!PimContacts.isDefaultFieldSupported(Contact.NAME)) {
				app.showAlertScreen(ShoZu.strings.getString("pime"), parent);
				return;
			}

		} else if (!PimContacts.isDefaultFieldSupported(Contact.FORMATTED_NAME)) {
			app.showAlertScreen(ShoZu.strings.getString("pime"), parent);
			return;
		}

		int mask = 0;

		// Mode 0 lists email, mode 1 telephone and mode 2 postal address; the same field is read
		// for every contact.
		switch (mode) {
		case 0:
			mask = Contact.EMAIL;
			break;

		case 1:
			mask = Contact.TEL;
			break;

		case 2:
			mask = Contact.ADDR;
			break;
		}

		// If the default list lacks that field, the first other list that supports it replaces the
		// enumeration; if no list supports it, the picker alerts and stops.
		if (!PimContacts.isDefaultFieldSupported(mask)) {
			String[] names = PimContacts.listContactLists();

			if (names.length == 0)
				app.showAlertScreen(ShoZu.strings.getString("pime"), parent);

			boolean found = false;

			for (int i = 0; i < names.length; i++) {

				if (PimContacts.isFieldSupported(names[i], mask)) {
					contacts = PimContacts.openContactList(names[i]);
					found = true;
					break;
				}
			}

			if (!found) {
				app.showAlertScreen(ShoZu.strings.getString("pime"), parent);
				return;
			}
		}

		Contact c = null;
		int pref = 0;
		Vector chunks = new Vector();
		String chunk = null;

		while (contacts.hasMoreElements()) {
			c = (Contact) contacts.nextElement();
			pref = 0;

			// In mode 1, pref ends as the index of the last value marked preferred, or 0 when no
			// value is marked.
			if (mode == 1) {
				int valueCount = c.countValues(mask);

				for (int i = 0; i < valueCount; i++) {
					int tags = c.getAttributes(mask, i);
					// the value marked preferred is the one to use
					boolean isPreferred = (tags & Contact.ATTR_PREFERRED) != 0;

					if (isPreferred) {
						pref = i;
					}
				}
			}

			// Contacts with no value in the field are skipped, so they get neither a label nor an
			// entry.
			if (c.countValues(mask) > 0) {
				String label;

				if (SessionManager.getDeviceType() == 1 ||
						(PimContacts.isDefaultFieldSupported(Contact.NAME) &&
						! PimContacts.isDefaultFieldSupported(Contact.FORMATTED_NAME))) {

					String[] names = c.getStringArray(Contact.NAME, 0);
					label = "";

					// Given and family name are joined with a space, so "Ann" and null give "Ann
					// "; when both are null the "No name" string is used.
					if (names[Contact.NAME_GIVEN] != null) {
						label += names[Contact.NAME_GIVEN] + " ";
					}

					if (names[Contact.NAME_FAMILY] != null) {
						label += names[Contact.NAME_FAMILY];
					}

					if (label.equals("")) {
						label = ShoZu.strings.getString("No name");
					}

				} else {
					label = c.getString(Contact.FORMATTED_NAME, 0);
				}

				chunk = label;
				chunks.addElement(chunk);

				// Device type 5 takes the list's own preferred index instead, which overrides the
				// choice made for mode 1.
				if (5 == SessionManager.getDeviceType() && c.getPreferredIndex(mask) >= 0) {
					pref = c.getPreferredIndex(mask);
				}

				if (mode == 2) { // an address is a string array (PO box, extra, street, town, ...): its parts on one line
					// Empty and null parts are dropped: [null, "", "1 Main St", "Town"] gives "1
					// Main St, Town".
					String[] parts = c.getStringArray(mask, pref);
					StringBuffer address = new StringBuffer();
					for (int i = 0; i < parts.length; i++) {
						if (parts[i] != null && parts[i].length() > 0) {
							address.append(address.length() > 0 ? ", " : "").append(parts[i]);
						}
					}
					entries.addElement(address.toString());
				} else {
					entries.addElement(c.getString(mask, pref));
				}
				count++;
			}
		}

		// Compile contacts to checkbox group
		if (count == 0) {
			app.showAlertScreen(ShoZu.strings.getString("nocontacts"), parent);
			return;

		} else {
			String[] labels = new String[chunks.size()];

			for (int i = 0; i < chunks.size(); i++) {
				labels[i] = (String) chunks.elementAt(i);
			}

			if (labels != null && labels.length > 0) {
				list = new CheckList("", labels, this);
				addItems(list);
			} else {
				addHeader(ShoZu.strings.getString("nocontacts"));
			}
		}
	}


	public void show() {
		super.show();
		manager.queueValueEvent(new ValueEvent(1005)); // loaded once shown: a "no contacts" alert then shows over this screen
	}

	public void onValueEvent(int type, Object value) {

		switch (type) {
		// Loading happens once, because the listener is removed after the first 1005 event.
		case 1005:
			loadContacts();
			clearStatus();
			manager.removeListener(this);
			break;
		}
	}


	public void onEvent(int type, Object value, Object value2) {
	}

}
