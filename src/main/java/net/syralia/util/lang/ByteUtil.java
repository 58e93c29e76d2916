package net.syralia.util.lang;

/**
 * Static helpers for byte arrays. Multi-byte values are big-endian: the most significant byte
 * comes first.
 */
public class ByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Parses two hex digits, either case, into a byte.
     * @throws IllegalArgumentException when s is not two hex digits.
     */
    public static byte parseHexByte(String s) {
        if (s == null || s.length() != 2) {
            throw new IllegalArgumentException("'" + s + "' is not two hex digits.");
        }
        int hi = Character.digit(s.charAt(0), 16);
        int lo = Character.digit(s.charAt(1), 16);
        if (hi < 0 || lo < 0) {
            throw new IllegalArgumentException("'" + s + "' is not a hex value.");
        }
        return (byte) ((hi << 4) | lo);
    }

    /**
     * Appends b as two upper-case hex digits.
     */
    public static void appendHexByte(StringBuilder sb, byte b) {
        sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
    }

    public static String toHexString(byte b) {
        StringBuilder sb = new StringBuilder(2);
        appendHexByte(sb, b);
        return sb.toString();
    }

    /**
     * Adds one to the array read as one big-endian number, carrying into the byte before;
     * all 0xFF wraps to all zeros.
     */
    public static void incrementArray(byte[] array) {
        for (int i = array.length - 1; i >= 0; i--) {
            if (++array[i] != 0) {
                return;
            }
        }
    }

    /**
     * Writes the low len bytes of value into dst from off, most significant first.
     */
    public static void setMultiByte(byte[] dst, int off, int len, int value) {
        for (int i = len - 1; i >= 0; i--) {
            dst[off + i] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Reads len bytes from off as an unsigned big-endian number.
     */
    public static int getMultiByte(byte[] src, int off, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            value = (value << 8) | (src[off + i] & 0xFF);
        }
        return value;
    }

    public static String dump(byte[] data) {
        return dump(data, 0, data.length);
    }

    /**
     * Hex digits of len bytes from off, separated by spaces.
     */
    public static String dump(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 3);
        for (int i = off; i < off + len; i++) {
            if (i > off) {
                sb.append(' ');
            }
            appendHexByte(sb, data[i]);
        }
        return sb.toString();
    }

    /**
     * Bytes needed to hold one bit for each value.
     */
    public static int getBooleanArrayBytesNeeded(boolean[] values) {
        return (values.length + 7) / 8;
    }

    /**
     * Packs values into dst from off, eight to a byte, the first value in the highest bit.
     */
    public static void setBooleanArray(byte[] dst, int off, boolean[] values) {
        for (int i = 0; i < getBooleanArrayBytesNeeded(values); i++) {
            dst[off + i] = 0;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i]) {
                dst[off + i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
    }

    /**
     * Unpacks len bytes from off into len * 8 values, the reverse of setBooleanArray.
     */
    public static boolean[] getBooleanArray(byte[] src, int off, int len) {
        boolean[] values = new boolean[len * 8];
        for (int i = 0; i < values.length; i++) {
            values[i] = (src[off + i / 8] & (0x80 >> (i % 8))) != 0;
        }
        return values;
    }
}
