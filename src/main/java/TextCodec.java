/**
 * Base64 text form of binary element data, as carried in CDATA sections.
 * Its alphabet holds no ']', '<', ',' or whitespace.
 */
public class TextCodec {

  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  /**
   * Packs up to three bytes into 24 bits and emits four characters, padding with '=' when the last
   * group is short; for example, two bytes give three characters plus one '='.
   */
  public static String toText(byte[] data) {
    StringBuffer text = new StringBuffer((data.length + 2) / 3 * 4);
    for (int n = 0; n < data.length; n += 3) {
      int b = (data[n] & 0xFF) << 16;
      if (n + 1 < data.length) {
        b |= (data[n + 1] & 0xFF) << 8;
      }
      if (n + 2 < data.length) {
        b |= data[n + 2] & 0xFF;
      }
      text.append(ALPHABET.charAt((b >> 18) & 0x3F)).append(ALPHABET.charAt((b >> 12) & 0x3F));
      text.append(n + 1 < data.length ? ALPHABET.charAt((b >> 6) & 0x3F) : '=');
      text.append(n + 2 < data.length ? ALPHABET.charAt(b & 0x3F) : '=');
    }
    return text.toString();
  }

  /**
   * Strips trailing '=' and sizes the output at characters times 3/4, so 3 characters give 2
   * bytes.
   */
  public static byte[] toBytes(String text) {
    int length = text.length();
    while (length > 0 && text.charAt(length - 1) == '=') {
      length--;
    }
    byte[] data = new byte[length * 3 / 4];
    int bits = 0;
    int count = 0;
    int pos = 0;
    for (int n = 0; n < length; n++) {
      bits = (bits << 6) | ALPHABET.indexOf(text.charAt(n));
      count += 6;
      if (count >= 8) {
        count -= 8;
        // The cast keeps just the eight bits just above count, so the older high bits that pile up
        // in bits never reach the output.
        data[pos++] = (byte) (bits >> count);
      }
    }
    return data;
  }
}
