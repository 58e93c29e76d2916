package net.syralia.edp.server;

import net.syralia.edp.common.rci.RCIRcvMsg;
import net.syralia.util.ByteBuffer;
import net.syralia.util.lang.ByteUtil;

/**
 * A reply of the device's RCI facility, assembled from a reply start and, when the data does not
 * fit in it, data blocks and a reply end (layout in
 * {@link net.syralia.edp.common.rci.RCIConstants}).
 */
public class RCIReply implements RCIRcvMsg {

    /**
     * Opcode and the 4-byte data length.
     */
    private static final int LEN_START_HEADER = 5;

    private byte responseCode;
    private int length;
    private ByteBuffer data = new ByteBuffer();


    /**
     * @param responseCode  The device's client error code; 0, the default, for a reply.
     */
    public void setResponseCode(byte responseCode) {
        this.responseCode = responseCode;
    }


    public byte getResponseCode() {
        return responseCode;
    }


    public void addStart(byte[] packet) {
        length = ByteUtil.getMultiByte(packet, 1, 4);
        data.write(packet, LEN_START_HEADER, packet.length - LEN_START_HEADER);
    }


    /**
     * @return true once the data announced by the reply start has arrived.
     */
    public boolean isComplete() {
        return data.size() >= length;
    }


    public void appendDataBlock(byte[] packet) {
        data.write(packet, 1, packet.length - 1);
    }


    public void appendEnd(byte[] packet) {
        data.write(packet, 1, packet.length - 1);
    }


    /**
     * @return The reply data; empty for a client error.
     */
    public byte[] getData() {
        return data.toByteArray();
    }
}
