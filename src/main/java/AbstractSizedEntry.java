public abstract class AbstractSizedEntry 
	extends Marker
{
	/**
	 * Identifier for this object.
	 */
	private long id;

	/**
	 * Property type of this entry.
	 */
	private long propertyType;
	
	/**
	 * Indicates if this entry is active.
	 */
	private boolean active;
	
	/**
	 * Any user-defined data.
	 */
	private long data;
	
	/**
	 * Entries start inactive with data 0; the property type stays 0 until a subclass calls
	 * setPropertyType.
	 */
	public AbstractSizedEntry(long id) {
		this.active = false;
		this.data = 0;
		this.id = id;
	}
	
	
	
	public long getId() {
		return id;
	}

	
	/**
	 * @return the data
	 */
	public long getData() {
		return data;
	}



	/**
	 * @param data the data to set
	 */
	public void setData(long data) {
		this.data = data;
	}



	public long getPropertyType() {
		return propertyType;
	}
	
	
	protected void setPropertyType(long propertyType) {
		this.propertyType = propertyType;
	}

	public void activate() {
		active = true;
	}
	
	
	public boolean isActive() {
		return active;
	}

	
	public void deactivate() {
		active = false;
	}

	public FileRecord toRecord() {
		// The active flag is not carried into the record, and the fourth argument is the same
		// constant for every entry.
		return new FileRecord(getId(), getPropertyType(), getData(), 0XFFFFFFL);
	}

	/**
	 * Builds the XML description of this entry.
	 */
	public abstract XmlElement buildSpec();
	
	/**
	 * @return whether this entry is valid.
	 */
	public abstract boolean isValid();
}
