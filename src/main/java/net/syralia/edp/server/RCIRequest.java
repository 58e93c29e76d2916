package net.syralia.edp.server;

import java.util.zip.Deflater;

import net.syralia.edp.common.rci.RCIConstants;
import net.syralia.util.ByteBuffer;
import net.syralia.util.lang.ByteUtil;

/**
 * An RCI request cut into packets for sending: a request start, then data blocks and a request
 * end while the body does not fit (layout in {@link RCIConstants}). The body is the request,
 * compressed when a compressor is given.
 */
public class RCIRequest implements RCIConstants {

    /**
     * Opcode, algorithm and the 4-byte body length.
     */
    private static final int LEN_START_HEADER = 6;

    private byte[] body;
    private byte algorithm;
    private int maxPacket;
    private int offset;
    private boolean started;
    private byte errorCode;


    /**
     * @param data        The request.
     * @param maxPacket   The largest packet to return, header included.
     * @param compressor  The compressor to use, ended here; {@code null} to send the request as it
     *                    is.
     */
    public RCIRequest(byte[] data, int maxPacket, Deflater compressor) {
        this.maxPacket = maxPacket;
        if (data.length == 0) {
            // Nothing to send: the request yields no packet and reports the error.
            errorCode = ERR_EMPTY_REQUEST;
            return;
        }
        if (compressor == null) {
            body = data;
            algorithm = COMPRESSION_NONE;
        } else {
            body = compress(data, compressor);
            algorithm = COMPRESSION_ZLIB;
        }
    }


    private static byte[] compress(byte[] data, Deflater compressor) {
        ByteBuffer out = new ByteBuffer();
        byte[] chunk = new byte[1024];
        compressor.setInput(data);
        compressor.finish();
        while (!compressor.finished()) {
            int n = compressor.deflate(chunk);
            out.write(chunk, 0, n);
        }
        compressor.end();
        return out.toByteArray();
    }


    /**
     * @return The next packet, or {@code null} when all were returned or the request is in error.
     */
    public byte[] getNextPacket() {

        if (isError() || (started && offset == body.length)) {
            return null;
        }

        byte[] packet;
        if (!started) {
            started = true;
            int n = Math.min(body.length, maxPacket - LEN_START_HEADER);
            packet = new byte[LEN_START_HEADER + n];
            packet[0] = OP_REQUEST_START;
            packet[1] = algorithm;
            ByteUtil.setMultiByte(packet, 2, 4, body.length);
            System.arraycopy(body, 0, packet, LEN_START_HEADER, n);
            offset = n;
        } else {
            int n = Math.min(body.length - offset, maxPacket - 1);
            packet = new byte[1 + n];
            // The packet carrying the last body bytes is the request end.
            packet[0] = (offset + n == body.length) ? OP_REQUEST_END : OP_REQUEST_DATA;
            System.arraycopy(body, offset, packet, 1, n);
            offset += n;
        }
        return packet;
    }


    public boolean isError() {
        return errorCode != 0;
    }


    /**
     * @return The error code, 0 when there is none.
     */
    public byte getErrorCode() {
        return errorCode;
    }
}
