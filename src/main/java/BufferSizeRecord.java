public class BufferSizeRecord
	extends BaseRecord
{
	
	public BufferSizeRecord(long parentContainer, long value) {
		super();
		this.putElement(new BaseRecord2(0L, 0L));
		this.putElement(new BaseRecord2(1L, 0L));
		this.putElement(new BaseRecord2(2L, 0L));
		this.putElement(new BaseRecord2(3L, 0L));
		this.putElement(new BaseRecord2(4L, 0L));
		initialize(
				parentContainer,
				value);
	}

	public BufferSizeRecord(long value) {
		this(-1L, value);
	}
	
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
