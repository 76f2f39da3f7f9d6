/**
 * A queued file transfer: the file property of an object, with the ids that make up
 * its transfer URL and the direction (incoming = download).
 * toXml() and FileObject(XmlElement) keep it in the file change log.
 */
public class FileObject {
	private long userId;
	private long deviceId;
	private long objectId;
	private long classId;
	/**
	 * The file property being transferred; toXml calls buildSpec on it without a null check, so it
	 * must be set before serialising.
	 */
	private FilePointer properties;
	private boolean incoming;

	public FileObject() {
	}

	/**
	 * Reads back the children that toXml writes, by the same names; incoming is true only when the
	 * stored number is exactly 1, so any other value reads as an outgoing transfer.
	 */
	public FileObject(XmlElement xml) {
		userId = xml.findChild("userid").getValueAsLong();
		deviceId = xml.findChild("deviceid").getValueAsLong();
		objectId = xml.findChild("objectid").getValueAsLong();
		classId = xml.findChild("classid").getValueAsLong();
		incoming = xml.findChild("incoming").getValueAsLong() == 1L;
		properties = new FilePointer(xml.findChild("property"));
	}

	/**
	 * Writes each id as a Long child of an "rfi" element and the direction as 1 or 0, then appends
	 * the file property's spec, which the constructor finds again under the name "property".
	 */
	public XmlElement toXml() {
		XmlElement xml = new XmlElement("rfi");
		xml.addChild(new XmlElement("userid", null, new Long(userId), null));
		xml.addChild(new XmlElement("deviceid", null, new Long(deviceId), null));
		xml.addChild(new XmlElement("objectid", null, new Long(objectId), null));
		xml.addChild(new XmlElement("classid", null, new Long(classId), null));
		xml.addChild(new XmlElement("incoming", null, new Long(incoming ? 1L : 0L), null));
		xml.addChild(properties.buildSpec());
		return xml;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	/**
	 * classId has no getter here, so it leaves this object only through toXml.
	 */
	public void setClassId(long classId) {
		this.classId = classId;
	}

	public FilePointer getProperties() {
		return properties;
	}

	public void setProperties(FilePointer properties) {
		this.properties = properties;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}
}
