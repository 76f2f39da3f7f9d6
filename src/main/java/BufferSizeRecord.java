/**
 * Record of type 1382 holding five numeric slots, all zero when created; getBufferSize reads the
 * first stored object of that type and enforces a floor of 153600.
 */
public class BufferSizeRecord
	extends BaseRecord
{
	
	public BufferSizeRecord(long objectId, long ownerId) {
		super();
		this.putElement(new NaturalValue(0L, 0L));
		this.putElement(new NaturalValue(1L, 0L));
		this.putElement(new NaturalValue(2L, 0L));
		this.putElement(new NaturalValue(3L, 0L));
		this.putElement(new NaturalValue(4L, 0L));
		initialize(
				objectId,
				ownerId);
	}

	public BufferSizeRecord(long ownerId) {
		this(-1L, ownerId);
	}
	
	/**
	 * Wraps an existing object without writing any slots.
	 */
	public BufferSizeRecord(CogObject object) {
		super();
		this.recordSet = object;
	}
	
	public long getRecordType() {
		return 1382L;
	}
	
	
	protected long getClassVersion() {
		return 4L;
	}

	
	protected int getSlotCount() {
		return 5;
	}
	
	
	protected long getInitialState() {
		return CogObject.ACTIVE_FLAG;
	}

	
	/**
	 * @return the stored buffer size
	 */
	public long getValue() {
		return getLong(0);
	}

	
	/**
	 * The default is 150*1024 = 153600; a stored 0 (as from a fresh record) returns 153600, while
	 * a stored 200000 is returned unchanged.
	 */
	public static long getBufferSize() {
		long bufferSize = 150 * 1024;
		CogObject bufferObject = 
			SessionManager.getInstance().getFirstObject(
					1382L);
		if (bufferObject != null) {
			BufferSizeRecord bufferRecord = new BufferSizeRecord(bufferObject);
			bufferSize = bufferRecord.getValue();
		}

		if (bufferSize < 153600L) {
			return 153600L;
		}
		return bufferSize;
	}

	
}
