/**
 * RC4 stream cipher over the key shared with the server (keyPartA followed by keyPartB), plus the
 * PDU integrity checksum (CRC-32) and the file-URL hash (64-bit FNV-1a).
 * reset() restarts the keystream; every PDU element and every file transfer starts with it.
 */
public class Rc4Cipher {

  public static final byte[] keyPartA = "PhotoPost-".getBytes();
  public static final byte[] keyPartB = "ShoZu-2007".getBytes();

  private static int[] crcTable;

  private final int[] state = new int[256];
  private int i;
  private int j;

  public Rc4Cipher() {
    reset();
  }

  public void reset() {
    int keyLength = keyPartA.length + keyPartB.length;
    for (int n = 0; n < 256; n++) {
      state[n] = n;
    }
    for (int n = 0, k = 0; n < 256; n++) {
      int pos = n % keyLength;
      int keyByte = pos < keyPartA.length ? keyPartA[pos] : keyPartB[pos - keyPartA.length];
      k = (k + state[n] + (keyByte & 0xFF)) & 0xFF;
      int t = state[n];
      state[n] = state[k];
      state[k] = t;
    }
    i = 0;
    j = 0;
  }

  // RC4 is symmetric: encrypt and decrypt are the same operation.
  public byte[] crypt(byte[] data, boolean encrypt) {
    byte[] result = new byte[data.length];
    System.arraycopy(data, 0, result, 0, data.length);
    crypt(result, result.length, encrypt);
    return result;
  }

  public void crypt(byte[] buf, int len, boolean encrypt) {
    for (int n = 0; n < len; n++) {
      i = (i + 1) & 0xFF;
      j = (j + state[i]) & 0xFF;
      int t = state[i];
      state[i] = state[j];
      state[j] = t;
      buf[n] ^= state[(state[i] + state[j]) & 0xFF];
    }
  }

  public long checksum(String text) {
    if (crcTable == null) {
      int[] table = new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        for (int k = 0; k < 8; k++) {
          c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
        }
        table[n] = c;
      }
      crcTable = table;
    }
    int crc = 0xFFFFFFFF;
    for (int n = 0; n < text.length(); n++) {
      crc = crcTable[(crc ^ text.charAt(n)) & 0xFF] ^ (crc >>> 8);
    }
    return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
  }

  public long hashString(String text) {
    long hash = 0xCBF29CE484222325L;
    for (int n = 0; n < text.length(); n++) {
      hash ^= text.charAt(n) & 0xFF;
      hash *= 0x100000001B3L;
    }
    return hash & 0x7FFFFFFFFFFFFFFFL;
  }
}
