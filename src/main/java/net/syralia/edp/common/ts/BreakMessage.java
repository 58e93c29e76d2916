package net.syralia.edp.common.ts;

import net.syralia.util.lang.ByteUtil;

/**
 * Codec of a {@link Break}: 2 bytes, the duration in milliseconds, big-endian.
 */
public class BreakMessage {

    private static final int LEN_DURATION = 2;


    public static Break parseMessage(byte[] data, int offset) {
        return new Break(ByteUtil.getMultiByte(data, offset, LEN_DURATION));
    }


    public static void writeMessage(Break breakEvent, byte[] data, int offset) {
        ByteUtil.setMultiByte(data, offset, LEN_DURATION, breakEvent.getDuration());
    }
}
