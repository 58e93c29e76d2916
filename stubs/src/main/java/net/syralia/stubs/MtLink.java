package net.syralia.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import net.syralia.edp.common.OverloadException;
import net.syralia.util.lang.ByteUtil;

/**
 * STAND-IN, not part of the server: the device's end of MT over a TCP socket. MT version 1
 * frames are a 2-byte length and the message; version 2 frames are a 2-byte type, a 2-byte
 * length and the data. A version 2 link begins with the MT version request and answers each
 * keep-alive of the server with one of its own.
 */
public class MtLink implements Link {

    /** The frames of MT version 1 have no type. */
    private static final int NO_TYPE = -1;
    private static final int VERSION = 4;
    private static final int VERSION_OK = 16;
    private static final int OVERLOAD = 18;
    private static final int RX = 32;
    private static final int TX = 33;
    private static final int WAIT = 34;
    private static final int KEEP_ALIVE = 48;
    private static final int PAYLOAD = 64;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final int version;

    /** Bytes of the EDP messages sent and received, and the server's keep-alives received. */
    public volatile int bytesSent;
    public volatile int bytesReceived;
    public volatile int keepAlives;
    /** While true, each keep-alive of the server is answered. */
    public volatile boolean answerKeepAlives = true;

    public static MtLink connect(String host, int port, int version) throws IOException {
        return new MtLink(new Socket(host, port), version);
    }

    /**
     * @throws OverloadException when the server answers the version request with MT_OVERLOAD.
     */
    public MtLink(Socket socket, int version) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.version = version;
        if (version > 1) {
            byte[] request = new byte[4];
            ByteUtil.setMultiByte(request, 0, 4, version);
            int type;
            try {
                frame(VERSION, request);
                type = in.readUnsignedShort();
                in.readFully(new byte[in.readUnsignedShort()]);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            if (type != VERSION_OK) {
                socket.close();
                if (type == OVERLOAD) {
                    throw new OverloadException("The server is overloaded.");
                }
                throw new IOException("The server refused MT version " + version + " (type " + type + ").");
            }
        }
    }

    /**
     * Asks the server to use these keep-alive values: rx and tx in seconds, wait as the factor of
     * rx after which a silent device is dropped.
     */
    public void setKeepAlive(int rx, int tx, int wait) throws IOException {
        frame(RX, value(rx));
        frame(TX, value(tx));
        frame(WAIT, value(wait));
    }

    public void send(byte[] message) throws IOException {
        bytesSent += message.length;
        frame(version > 1 ? PAYLOAD : NO_TYPE, message);
    }

    public byte[] receive() throws IOException {
        while (true) {
            int type = version > 1 ? in.readUnsignedShort() : PAYLOAD;
            byte[] data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            if (type == PAYLOAD) {
                bytesReceived += data.length;
                return data;
            }
            if (type == KEEP_ALIVE) {
                keepAlives++;
                if (answerKeepAlives) {
                    frame(KEEP_ALIVE, new byte[0]);
                }
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    /** Writes one frame: the type (none when NO_TYPE), the 2-byte length and the data. */
    private synchronized void frame(int type, byte[] data) throws IOException {
        int header = type == NO_TYPE ? 2 : 4;
        byte[] f = new byte[header + data.length];
        if (type != NO_TYPE) {
            ByteUtil.setMultiByte(f, 0, 2, type);
        }
        ByteUtil.setMultiByte(f, header - 2, 2, data.length);
        System.arraycopy(data, 0, f, header, data.length);
        out.write(f);
    }

    private static byte[] value(int v) {
        byte[] b = new byte[2];
        ByteUtil.setMultiByte(b, 0, 2, v);
        return b;
    }
}
