package net.syralia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import net.syralia.util.lang.ByteUtil;

/**
 * STAND-IN, not part of the server: the device's end of MDH, an EDP session over HTTP requests
 * to the server's MDH servlet. Sent messages wait in the link; receive() posts them in one
 * request, each as a 2-byte length and the message, and the answer is the server's next message.
 * An empty answer is the server's keep-alive and is followed by a new request; 204 means the
 * server closed the connection. close() posts what is left with X-MDH-Close.
 */
public class MdhLink implements Link {

    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final URI uri;
    private final String id;
    private final ByteArrayOutputStream outbox = new ByteArrayOutputStream();
    private int seq = 0;
    private boolean closed = false;

    /** Keep-alive values asked of the server: rx and tx in seconds, wait as the factor of rx. */
    public volatile int keepAliveRx = 0;
    public volatile int keepAliveTx = 0;
    public volatile int keepAliveWait = 2;
    /** When set, sent as the Via header, as a proxy on the way would. */
    public volatile String via;

    /**
     * @param id names the connection in every request.
     */
    public MdhLink(String host, int port, String id) {
        this.uri = URI.create("http://" + host + ":" + port + "/mdh");
        this.id = id;
    }

    public synchronized void send(byte[] message) throws IOException {
        if (closed) {
            throw new IOException("The MDH link is closed.");
        }
        byte[] length = new byte[2];
        ByteUtil.setMultiByte(length, 0, 2, message.length);
        outbox.write(length);
        outbox.write(message);
    }

    public byte[] receive() throws IOException {
        while (true) {
            byte[] answer = post(false);
            if (answer.length > 0) {
                return answer;
            }
        }
    }

    public void close() throws IOException {
        try {
            post(true);
        } catch (EOFException e) {
            // closed already, or now
        }
    }

    /**
     * Posts the waiting messages under the next sequence number.
     * @return the server's answer, empty for a keep-alive.
     * @throws EOFException when the link or the server has closed the connection.
     */
    private byte[] post(boolean close) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
            .header("X-MDH-ID", id)
            .header("X-MDH-KeepAlive-Rx", String.valueOf(keepAliveRx))
            .header("X-MDH-KeepAlive-Tx", String.valueOf(keepAliveTx))
            .header("X-MDH-KeepAlive-Wait", String.valueOf(keepAliveWait));
        if (via != null) {
            request.header("Via", via);
        }
        if (close) {
            request.header("X-MDH-Close", "true");
        }
        synchronized (this) {
            if (closed) {
                throw new EOFException();
            }
            closed = close;
            request.header("X-MDH-Seq", String.valueOf(++seq));
            request.POST(HttpRequest.BodyPublishers.ofByteArray(outbox.toByteArray()));
            outbox.reset();
        }
        HttpResponse<byte[]> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (response.statusCode() == 204) {
            synchronized (this) {
                closed = true;
            }
            throw new EOFException();
        }
        if (response.statusCode() != 200) {
            throw new IOException("The MDH servlet answered " + response.statusCode() + ".");
        }
        return response.body();
    }
}
