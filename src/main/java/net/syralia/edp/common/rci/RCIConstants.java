package net.syralia.edp.common.rci;

/**
 * Constants of the RCI facility.
 * <p>
 * A request travels as a request start (opcode, compression algorithm, length of the request body
 * in 4 bytes big-endian, first body bytes), then, when the body does not fit, data blocks and a
 * request end (opcode, body bytes). A reply travels the same way without the algorithm byte.
 */
public interface RCIConstants {

    byte OP_REQUEST_START = 1;
    byte OP_REQUEST_DATA = 2;
    byte OP_REQUEST_END = 3;
    byte OP_REPLY_START = 4;
    byte OP_REPLY_DATA = 5;
    byte OP_REPLY_END = 6;
    /**
     * Sent by the device in place of a reply; the byte after it is the device's error code.
     */
    byte OP_CLIENT_ERROR = (byte) 0xE0;

    /**
     * Algorithm bytes of a request start and of a compression capability.
     */
    byte COMPRESSION_NONE = 0;
    byte COMPRESSION_ZLIB = (byte) 0xFF;

    /**
     * Write error code of a request with no data.
     */
    byte ERR_EMPTY_REQUEST = 1;
}
