/*
 * Builds and serialises one protocol message as an XML tree rooted at a "shozu" element, whose
 * first child is a "head" element carrying a fixed key. Outgoing messages get ids, a version, a
 * time, a body or extras, and a codec. Incoming ones are built from a parsed body, and its seqid
 * and type-specific ids are copied into fields. toString assembles the tree once, appends an
 * integrity checksum computed by the codec's cipher, and caches the text.
 */
import java.util.Vector;

public class PduMessage extends Placeholder3 {
    private XmlElement root;
    private XmlElement body;
    private Vector extras;
    /**
     * A value of -1 in these long fields means unset, and toString then omits the element, so a
     * real -1 cannot be sent.
     */
    private long time = -1;
    private long deviceId = -1;
    private long userId = -1;
    private long objectId = -1;
    private long classId = -1;
    private long propertyId = -1;
    private long unusedId = -1;
    private long flags = 0;
    private String versionString = null;
    private long knownAppVerno = -1;
    private long reasonCode = -1;
    private long seqId = -1;
    private int pduType;
    // Key bytes sent in the "head" element
    private final static byte[] headKey = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00 };
    private XmlDocument codec;
    // the serialized message: toString adds the header, seqid and integrity elements once
    private String text;

    public PduMessage(int pduType) {
        this.pduType = pduType;
        root = new XmlElement("shozu");
        root.addChild(new XmlElement("head", null, null, headKey));
    }

    public PduMessage(int pduType, long seqId) {
        this(pduType);
        this.seqId = seqId;
    }

    public PduMessage(int pduType, XmlElement body) {
        this(pduType);
        this.body = body;

        // Types not listed here keep every id at -1 and only store the body.
        switch (pduType) {
        case 0x4:
            this.seqId = this.body.findChild("seqid").getValueAsLong();
            this.userId = this.body.findChild("userid").getValueAsLong();
            this.deviceId = this.body.findChild("deviceid").getValueAsLong();
            break;

        case 0xB: // Fall through
        case 0xE:
            this.seqId = this.body.findChild("seqid").getValueAsLong();
            this.objectId = this.body.findChild("objectid").getValueAsLong();
            this.classId = this.body.findChild("classid").getValueAsLong();
            break;

        case 0xD:
            this.seqId = this.body.findChild("seqid").getValueAsLong();
            this.objectId = this.body.findChild("objectid").getValueAsLong();
            this.classId = this.body.findChild("classid").getValueAsLong();
            break;

        case 0x0F:
            this.seqId = this.body.findChild("seqid").getValueAsLong();
            break;

        case 0x13:
            this.seqId = this.body.findChild("seqid").getValueAsLong();
            // For type 0x13 the reason code comes from the body's "number" child.
            this.reasonCode = this.body.findChild("number").getValueAsLong();
            break;

        case 0x18:
            this.seqId = this.body.findChild("seqid").getValueAsLong();
            break;
        }
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getUserId() {
        return userId;
    }

    public long getObjectId() {
        return objectId;
    }

    public long getClassId() {
        return classId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public void setClassId(long classId) {
        this.classId = classId;
    }

    public long getReasonCode() {
        return reasonCode;
    }

    public XmlElement getBody() {
        return body;
    }

    public long getSeqId() {
        return seqId;
    }

    public int getPduType() {
        return pduType;
    }

    public void stampTime() {
        // Time is sent in seconds, converted from the millisecond clock.
        time = DateValue.toSeconds(System.currentTimeMillis());
    }

    public void setBody(XmlElement body) {
        this.body = body;
    }

    public void setCodec(XmlDocument codec) {
        this.codec = codec;
    }

    public void setVersion(String version) {
        versionString = version;
    }

    public void setExtras(Vector extras) {
        this.extras = extras;
    }

    public String toString() {
        // Later calls return the cached text, so setters called after the first encoded toString
        // do not change the output; the cache also keeps the root from gaining duplicate elements.
        if (text != null) {
            return text;
        } else if (codec != null) {
            // Header elements are appended after head in a fixed order: time, version, userid,
            // deviceid, propertyid, reason-code, known-app-verno.
            if (time != -1) {
                root.addChild(new XmlElement("time", null, new Long(time), null));
            }

            if (versionString != null) {
                root.addChild(new XmlElement("version", versionString));
            }

            if (userId != -1) {
                root.addChild(new XmlElement("userid", null, new Long(userId), null));
            }

            if (deviceId != -1) {
                root.addChild(new XmlElement("deviceid", null, new Long(deviceId), null));
            }

            if (propertyId != -1) {
                root.addChild(new XmlElement("propertyid", null, new Long(propertyId), null));
            }

            if (reasonCode != -1) {
                root.addChild(new XmlElement("reason-code", null, new Long(reasonCode), null));
            }

            if (knownAppVerno != -1) {
                root.addChild(new XmlElement("known-app-verno", null, new Long(knownAppVerno), null));
            }

            if (body != null) {
                root.addChild(body);
                // Insert positions 0, 1 and 2 put seqid, classid and objectid ahead of the body's
                // own children in that order; with seqid unset, classid at position 1 lands after
                // the body's first child.
                if (seqId != -1) {
                    body.insertChild(new XmlElement("seqid", null, new Long(seqId), null), 0);
                }

                if (classId != -1) {
                    body.insertChild(new XmlElement("classid", null, new Long(classId), null), 1);
                }

                if (objectId != -1) {
                    body.insertChild(new XmlElement("objectid", null, new Long(objectId), null), 2);
                }
            } else {
                // Without a body, the extras are appended instead, in vector order.
                for (int i = 0; i < extras.size(); i++) {
                    root.addChild((XmlElement) extras.elementAt(i));
                }
            }

            // The checksum covers the tree serialised without the integrity element; that element
            // is then appended and the whole tree is serialised again for the final text.
            long checksum = codec.getCipher().checksum(codec.serialize(root, true, true));
            root.addChild(new XmlElement("integrity", null, new Long(checksum), null));
            return text = codec.serialize(root, true, true);
        } else {
            // Without a codec only a debug description is returned and nothing is cached, so the
            // message can still be encoded once a codec is set.
            return getClass().getName() + "[pduType=" + pduType + " seqID=" + seqId + "]";
        }
    }
}
