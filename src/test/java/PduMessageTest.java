import static org.junit.Assert.*;

import org.junit.Test;

public class PduMessageTest {

  private static String encodeActivate(XmlDocument codec) {
    ActivateRequest request = new ActivateRequest(2, 7, "alice", "secret", "alice");
    request.setVersion("1.2.3");
    PduMessage pdu = new PduMessage(3, 1);
    pdu.setBody(request.toXml());
    pdu.setCodec(codec);
    pdu.setVersion("1.2.3");
    pdu.stampTime();
    return pdu.toString();
  }

  private static String withoutIntegrity(String text) {
    // Cuts from the last "<integrity>" through its closing tag; "</integrity>" is 12 characters
    // long, so +12 lands just past it. The checksum covers the text without this element.
    return text.substring(0, text.lastIndexOf("<integrity>")) + text.substring(text.lastIndexOf("</integrity>") + 12);
  }

  @Test
  public void activatePduRoundTripsEncryptedWithItsIntegrityValue() throws Exception {
    String text = encodeActivate(new XmlDocument());
    assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"US-ASCII\"?><shozu>"));
    // No plain name or password may appear anywhere in the encoded text.
    assertFalse("strings travel encrypted", text.indexOf("alice") >= 0 || text.indexOf("secret") >= 0);

    XmlDocument reader = new XmlDocument();
    XmlElement root = reader.parse(text.getBytes(), true, true);
    XmlElement body = root.findChild("activate");
    assertEquals(1, body.findChild("seqid").getValueAsLong());
    assertEquals(7, body.findChild("configid").getValueAsLong());
    assertEquals("alice", body.findChild("username").getDataAsString());
    assertEquals("secret", body.findChild("password").getDataAsString());
    assertEquals("1.2.3", root.findChild("version").getDataAsString());
    assertArrayEquals(new byte[16], root.findChild("head").getData());

    long integrity = root.findChild("integrity").getValueAsLong();
    // The integrity value must equal the cipher's checksum of the same text with the integrity
    // element taken out.
    assertEquals(integrity, reader.getCipher().checksum(withoutIntegrity(text)));
  }

  @Test
  public void tamperedPduFailsTheIntegrityCheck() {
    String text = encodeActivate(new XmlDocument());
    // "<integrity>" is 11 characters long, so this reads just the number between the tags.
    long integrity = Long.parseLong(text.substring(text.lastIndexOf("<integrity>") + 11, text.lastIndexOf("</integrity>")));
    // One changed digit in the body, 7 to 8, must give a different checksum.
    String tampered = withoutIntegrity(text).replace("<configid>7<", "<configid>8<");
    assertNotEquals(integrity, new Rc4Cipher().checksum(tampered));
  }

  /** A PDU written twice (logged, then sent) reads the same: its header, seqid and integrity elements go in once. */
  @Test
  public void aPduWrittenTwiceReadsTheSame() {
    PduMessage pdu = new PduMessage(16, 5);
    pdu.setBody(new XmlElement("changelog"));
    pdu.setCodec(new XmlDocument());
    pdu.setUserId(1);
    pdu.stampTime();
    assertEquals(pdu.toString(), pdu.toString());
  }

  /** A filter that takes a leaf element (one with no children to drop) lets the parse go on. */
  @Test
  public void aFilteredParseTakesLeaves() throws Exception {
    XmlElement root = new XmlDocument().parse("<a><b>1</b><c>2</c></a>".getBytes(), e -> e.getName().equals("b"));
    // Two children means the parse went on past the accepted "b" and still read "c".
    assertEquals(2, root.getChildren().size());
  }
}
