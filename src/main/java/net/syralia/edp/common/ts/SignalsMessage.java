package net.syralia.edp.common.ts;

import net.syralia.util.lang.ByteUtil;

/**
 * Codecs of the serial signal messages. Every field is a 4-byte big-endian bit set, signal line n
 * in bit n. A write request is the mask then the values, and an alert mask the mask alone, each
 * followed by reserved zero bytes up to 10 bytes. A read reply and a write reply carry the line
 * states; an alert carries the line states then the changed lines.
 */
public class SignalsMessage {

    private static final int LEN_FIELD = 4;


    public static SignalsReadReply parseReadReply(byte[] data, int offset) {
        return new SignalsReadReply(ByteUtil.getMultiByte(data, offset, LEN_FIELD));
    }


    public static SignalsWriteReply parseWriteReply(byte[] data, int offset) {
        return new SignalsWriteReply(ByteUtil.getMultiByte(data, offset, LEN_FIELD));
    }


    public static SignalsAlert parseAlert(byte[] data, int offset) {
        return new SignalsAlert(ByteUtil.getMultiByte(data, offset, LEN_FIELD),
                                ByteUtil.getMultiByte(data, offset + LEN_FIELD, LEN_FIELD));
    }


    /**
     * Writes the mask and the values; the 2 reserved bytes after them are left as they are (zero
     * in a new array).
     */
    public static void writeMessage(SignalsWriteRequest request, byte[] data, int offset) {
        ByteUtil.setMultiByte(data, offset, LEN_FIELD, request.getMask());
        ByteUtil.setMultiByte(data, offset + LEN_FIELD, LEN_FIELD, request.getValues());
    }


    /**
     * Writes the mask; the 6 reserved bytes after it are left as they are (zero in a new array).
     */
    public static void writeMessage(SignalsAlertMask mask, byte[] data, int offset) {
        ByteUtil.setMultiByte(data, offset, LEN_FIELD, mask.getMask());
    }
}
