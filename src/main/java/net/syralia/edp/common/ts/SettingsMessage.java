package net.syralia.edp.common.ts;

import net.syralia.util.lang.ByteUtil;

/**
 * Codec of {@link Settings}: 8 bytes, the baud rate in 4 bytes big-endian, then one byte each for
 * data bits, parity, stop bits and flow control.
 */
public class SettingsMessage {

    public static Settings parseMessage(byte[] data, int offset) {
        return new Settings(ByteUtil.getMultiByte(data, offset, 4),
                            data[offset + 4] & 0xFF,
                            data[offset + 5] & 0xFF,
                            data[offset + 6] & 0xFF,
                            data[offset + 7] & 0xFF);
    }


    public static void writeMessage(Settings settings, byte[] data, int offset) {
        ByteUtil.setMultiByte(data, offset, 4, settings.getBaudRate());
        data[offset + 4] = (byte)settings.getDataBits();
        data[offset + 5] = (byte)settings.getParity();
        data[offset + 6] = (byte)settings.getStopBits();
        data[offset + 7] = (byte)settings.getFlowControl();
    }
}
