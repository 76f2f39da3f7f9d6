/*
 * Record of type 1793 whose six slots start at zero or empty. update writes the limit to slot 0,
 * used to slot 1 and enabled to slot 4. It also writes the current time in milliseconds to slot 2,
 * zero to slot 3 and the string array to slot 5.
 */
import java.util.Date;
import java.util.Vector;

public class UsageRecord extends BaseRecord {
	
	public UsageRecord(final long owner)
	{
		this(-1L, owner);
	}
	
	public UsageRecord(final long id, final long owner)
	{
		putElement(new NaturalValue(0L,0L));
		putElement(new NaturalValue(1L,0L));
		//slot 2 holds the time of the last update
		putElement(new DateValue(2L,0L));
		putElement(new NaturalValue(3L,0L));
		putElement(new NaturalValue(4L,0L));
		
		putElement(new ArrayProperty(5L, 2L, new Vector()));
		
		initialize(id,owner);
	}

	public UsageRecord(CogObject item)
	{
		this.recordSet = item;
	}

	
	
	protected long getRecordType() {
		return 1793L;
	}

	protected long getClassVersion() {
		return 1L;
	}

	protected int getSlotCount() {
		return 6;
	}

	protected long getInitialState() {
		return CogObject.DEFAULT_STATE;
	}
	
	public void update(long enabled, long limit, long used, String[] bpsv)
	{
		long now = (new Date()).getTime();
		setLong(0, limit);
		setLong(1, used);
		setCounter(2, now);
		setLong(3, 0L);
		setLong(4, enabled);
		setStringArray(5, bpsv);
	}
}
