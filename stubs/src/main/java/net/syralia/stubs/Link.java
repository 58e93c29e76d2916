package net.syralia.stubs;

import java.io.IOException;

/**
 * STAND-IN, not part of the server: the way the device stand-in reaches the server. Each call
 * carries one EDP message (the payload of one transport frame); the framing is the link's.
 */
public interface Link {

    void send(byte[] message) throws IOException;

    /**
     * Waits for the server's next EDP message.
     * @throws java.io.EOFException when the server has closed the connection.
     */
    byte[] receive() throws IOException;

    void close() throws IOException;
}
