/*
 * Adapts a TCP socket to BidirectionalStream, so code that reads and writes a connection works
 * through the interface; getSocket hands the raw socket to callers that need it.
 */
package net.syralia.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.syralia.util.io.BidirectionalStream;

/**
 * A BidirectionalStream over a TCP socket.
 */
public class SocketStream implements BidirectionalStream {

    private Socket socket;

    public SocketStream(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    /**
     * Closing the socket also closes both streams handed out earlier.
     */
    public void close() throws IOException {
        socket.close();
    }
}
