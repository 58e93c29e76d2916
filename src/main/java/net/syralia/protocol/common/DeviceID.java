package net.syralia.protocol.common;

import java.util.StringTokenizer;

import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.net.EtherAddress;

/**
 * A 16-byte device identifier compared by value. increment() changes the bytes in place, which
 * changes hashCode, so do not increment an id held as a hash key.
 */
public class DeviceID
    implements DeviceIdentifier {

    private static final int ID_LENGTH = 16;
    private static final int SEGMENTS = 4;
    private static final int SEGMENT_LENGTH = 4;
    private static final int CHARS_PER_BYTE = 2;
    private static final int SEGMENT_LENGTH_CHARS =
        CHARS_PER_BYTE * SEGMENT_LENGTH;

    private byte[] id;


    /**
     * Creates a DeviceID instance from a byte array.  The array must be 16 bytes in length.
     */
    public DeviceID(byte[] id) {
        if (id.length != ID_LENGTH) {
            throw new IllegalArgumentException(
                "ID must be " + ID_LENGTH + " bytes, however the supplied length is " +
                id.length + "\n '" + new String(id) + "'");
        }
        // Copies the input so later changes to the caller's array cannot alter this id.
        this.id = new byte[ID_LENGTH];
        System.arraycopy(id, 0, this.id, 0, ID_LENGTH);
    }


    /** Creates a device ID form a string of the form:
     *
     * 00000000-00000000-00000000-00000000  (the length of each segment must be 8)
     *
     * This method will accept all hex digits, both upper case and lower case.
     *
     * If the length is incorrect, too many segments or a non-hex value is supplied.
     * An IllegalArgumentException will be generated, with the reason enclosed in the exception.
     **/
    public DeviceID(String id) {
        this.id = new byte[ID_LENGTH];

        // Check for EtherAddress format
        if (StringUtil.contains(id, ":")) {
          EtherAddress addr = new EtherAddress(id.toUpperCase());
          this.id = getIdBytes(addr);
          return;
        }


        // StringTokenizer yields no empty tokens, so doubled, leading or trailing dashes do not
        // add segments to the count.
        StringTokenizer st = new StringTokenizer(id, "-");
        int segments = st.countTokens();
        if (segments != SEGMENTS) {
            throw new IllegalArgumentException("Identifier must have " + SEGMENTS +
                                               " segments and supplied device ID \"" + id +
                                               "\" has " + segments + ".");
        }
        // Zero-based; error messages report it one-based.
        int tokenNumber = 0;
        while (st.hasMoreTokens()) {
            try {
                readSegment(st, tokenNumber, this.id);
                tokenNumber++;
            }
            catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Problem with segment number " + Integer.toString(tokenNumber + 1) +
                                                   " in " + id + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Segment n fills bytes n*4 to n*4+3. For example, segment 2 fills bytes 8 to 11.
     */
    private static void readSegment(StringTokenizer st, int segmentNumber, byte[] id) {
        String segment = st.nextToken();
        int length = segment.length();
        if (length != SEGMENT_LENGTH_CHARS) {
            throw new IllegalArgumentException("Segment must have " + SEGMENT_LENGTH_CHARS + " characters and this segment has " +
                                               length + " character" + (length == 1 ? "" : "s") + ".");
        }

        for (int i = 0; i < SEGMENT_LENGTH; i++) {
            // Two hex characters per byte: i = 1 reads characters 2 and 3.
            String hexPair = segment.substring(i * CHARS_PER_BYTE, CHARS_PER_BYTE * (i + 1));
            byte b;
            try {
                b = ByteUtil.parseHexByte(hexPair);
            }
            catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Problem with byte number " + Integer.toString(i + 1) + ": " + ex.getMessage());
            }
            id[segmentNumber * SEGMENT_LENGTH + i] = b;
        }
    }


    /** Create a device ID from an Ethernet address.  The ethernet
     *  address will be embedded in the lower 8 bytes of the Device ID,
     *  split in two halves by two 0xFF bytes.
     */
    public DeviceID(EtherAddress addr) {
        if (addr == null) {
            throw new NullPointerException("EtherAddress may not be null.");
        }
        this.id = getIdBytes(addr);
    }


    /**
     * Bytes 0 to 7 stay zero. MAC 00:11:22:33:44:55 becomes 00000000-00000000-001122FF-FF334455.
     * Assumes the address has at least 6 bytes.
     */
    private static byte[] getIdBytes(EtherAddress addr) {
        byte[] id = new byte[ID_LENGTH];
        byte[] macAddr = addr.getBytes();
        id[8] = macAddr[0];
        id[9] = macAddr[1];
        id[10] = macAddr[2];
        // -1 is 0xFF as a signed byte.
        id[11] = -1;
        id[12] = -1;
        id[13] = macAddr[3];
        id[14] = macAddr[4];
        id[15] = macAddr[5];
        return id;
    }


    /** Object equality.
     *  The two DeviceIDs are equal if their byte arrays contain the same values
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DeviceID)) {
            return false;
        }
        DeviceID compareID = (DeviceID) obj;
        for (int i = 0; i < ID_LENGTH; i++) {
            if (this.id[i] != compareID.id[i]) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns a hashcode that is not unique but should normally give a
     * different number for different devices.
     * Each byte is shifted left by (offset modulo 4) bytes and the
     * results are summed up.
     */
    public int hashCode() {
        // Bytes are sign-extended before the shift, and the int sum wraps on overflow. Equal ids
        // always give equal hashes. For example, id[0] = 1 and id[1] = 1 give 1 + 256 = 257.
        int hash = 0;
        for (int i = 0; i < ID_LENGTH; i++) {
            hash += (id[i] << ((i%4) * 8));
        }
        return hash;
    }

    /**
     * Returns a deep cloned copy of the bytes in this Id.
     */
    public byte[] getBytes() {
        byte[] newId = new byte[ID_LENGTH];
        System.arraycopy(id, 0, newId, 0, ID_LENGTH);
        return newId;
    }


  /**
   * Increments this by one.
   */
  public void increment() {
    increment(ID_LENGTH - 1);
  }

  /**
   * Carries into the previous byte only when this byte was 0xFF and has wrapped to 0x00. For
   * example, ...00FF becomes ...0100. At pos 0 the carry is dropped, so all-0xFF wraps to all
   * zeros.
   */
  private void increment(int pos) {
    byte curval = id[pos];
    id[pos]++;
    if (curval == (byte)0xFF && pos > 0) {
      pos -= 1;
      increment(pos);
    }
  }


    /** Converts this Device ID into a human readable string of form:
     * 00000000-00000000-00000000-00000000
     */
    public String toString() {
        // The output uses the same layout the String constructor parses.
        StringBuilder sb = new StringBuilder();
        ByteUtil.appendHexByte(sb, id[0]);
        ByteUtil.appendHexByte(sb, id[1]);
        ByteUtil.appendHexByte(sb, id[2]);
        ByteUtil.appendHexByte(sb, id[3]);
        sb.append("-");

        ByteUtil.appendHexByte(sb, id[4]);
        ByteUtil.appendHexByte(sb, id[5]);
        ByteUtil.appendHexByte(sb, id[6]);
        ByteUtil.appendHexByte(sb, id[7]);
        sb.append("-");

        ByteUtil.appendHexByte(sb, id[8]);
        ByteUtil.appendHexByte(sb, id[9]);
        ByteUtil.appendHexByte(sb, id[10]);
        ByteUtil.appendHexByte(sb, id[11]);
        sb.append("-");

        ByteUtil.appendHexByte(sb, id[12]);
        ByteUtil.appendHexByte(sb, id[13]);
        ByteUtil.appendHexByte(sb, id[14]);
        ByteUtil.appendHexByte(sb, id[15]);

        return sb.toString();
    }

}
