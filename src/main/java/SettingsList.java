/**
 * Record of type 1363 with eight slots: strings at 0 to 2, a date at 3, a natural at 4 that starts
 * at 1, strings at 5 and 6, and a natural at 7. New records get these defaults and a parent of -1
 * unless one is given, while wrapping an existing object adds no slots. Title, subtitle, number
 * and the enabled flag read slots 1, 2, 3 and 4.
 */
public class SettingsList extends BaseRecord {


	protected long getInitialState() {
		return CogObject.STATE_IDLE;
	}


	// number of properties of this record
	protected int getSlotCount() {
		return 8;
	}


	public long getRecordType() {
		return 1363;
	}


	protected long getClassVersion() {
		return 2;
	}


	public static KeyedObjectIndex sharedSettings;


	public SettingsList(long parentId, long classId) {

		putElement(new StringProperty(0, ""));
		putElement(new StringProperty(1, ""));
		putElement(new StringProperty(2, ""));
		putElement(new DateValue(3, 0));
		putElement(new NaturalValue(4, 1));
		putElement(new StringProperty(5, ""));
		putElement(new StringProperty(6, ""));
		putElement(new NaturalValue(7, 0));

		initialize(parentId, classId);
	}


	public SettingsList(long classId) {
		this(-1, classId);
	}

	public SettingsList(CogObject obj) {
		this.recordSet = obj;
	}


	public String getTitle() {
		return getString(1);
	}

	public String getSubtitle() {
		return getString(2);
	}

	public long getNumber() {
		return getLong(3);
	}

	public boolean isEnabled() {
		return getBoolean(4);
	}

	public void setEnabled(boolean flag) {
		setBoolean(4, flag);
	}
}
