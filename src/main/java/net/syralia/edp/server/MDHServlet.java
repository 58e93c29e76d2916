package net.syralia.edp.server;

import java.io.IOException;
import java.io.OutputStream;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.util.PropertiesManager;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;
import net.syralia.util.log.ThreadLogInfo;

/**
 * Serves MDH devices, each of which runs its EDP session over HTTP requests.
 * <p>
 * A request names its connection in the header X-MDH-ID and carries its sequence number in
 * X-MDH-Seq. The body holds the device's messages, each a 2-byte big-endian length and that many
 * bytes; an empty body only asks for the next message. The answer is 200 with the next outgoing
 * message as the body, empty for a keep-alive, or 204 when no message comes because a newer
 * request took over or the connection closed. A request that repeats the number of the one before
 * gets that answer again. The first request of a connection may give the keep-alive intervals in
 * seconds in X-MDH-KeepAlive-Rx, X-MDH-KeepAlive-Tx and X-MDH-KeepAlive-Wait; a request with the
 * header X-MDH-Close closes the connection once its messages are passed on.
 */
public class MDHServlet implements HttpHandler {

    public static final String ID = "X-MDH-ID";
    public static final String SEQ = "X-MDH-Seq";
    public static final String KEEP_ALIVE_RX = "X-MDH-KeepAlive-Rx";
    public static final String KEEP_ALIVE_TX = "X-MDH-KeepAlive-Tx";
    public static final String KEEP_ALIVE_WAIT = "X-MDH-KeepAlive-Wait";
    public static final String CLOSE = "X-MDH-Close";

    /**
     * Logs every request and every stopped connection when "server.debug.messages" is "true".
     */
    public static boolean debug =
        "true".equals(PropertiesManager.getInstance().getProperty("server.debug.messages"));

    private static MDHServlet instance;

    public static synchronized MDHServlet getInstance() {
        if (instance == null)
            instance = new MDHServlet();
        return instance;
    }

    private MDHServlet() {
    }

    public void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String id = headers.getFirst(ID);
        String seq = headers.getFirst(SEQ);
        MDHConnection connection = id == null || seq == null ? null : getConnection(id, exchange);
        if (connection == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        if (debug)
            Log.log(this, "MDH request ID=" + id + ", seq=" + seq + ", " + body.length + " bytes");

        connection.resetTimerRx();
        Message answer;
        if (!connection.getSeqRx().next(Integer.parseInt(seq.trim()))) {
            answer = connection.getLastMessage();
        } else {
            deliver(connection, body);
            if (headers.containsKey(CLOSE)) {
                connection.stop();
                answer = null;
            } else {
                answer = connection.getOutgoingMessage();
                if (answer != null)
                    connection.setLastMessage(answer);
            }
        }

        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] data = answer.getData();
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            OutputStream os = exchange.getResponseBody();
            os.write(data);
        }
        exchange.close();
    }

    /**
     * Takes the connection with the given ID through the transport factory registered as "MDH".
     * A new connection gets its device protocol, which runs on a thread of its own; while MDH
     * listening is stopped there is no new connection, and null is returned.
     */
    private MDHConnection getConnection(String id, HttpExchange exchange) {
        MDHTransportFactory factory = (MDHTransportFactory) DeviceProtocolFactory.getTransportFactory("MDH");
        MDHConnection connection;
        synchronized (factory) {
            factory.setID(id);
            connection = (MDHConnection) factory.getTransport();
        }
        synchronized (connection) {
            if (connection.getDeviceProtocol() == null) {
                if (!MDHListeningControl.getInstance().isStarted()) {
                    MDHConnections.getInstance().removeConnection(id);
                    return null;
                }
                open(connection, id, exchange);
            }
        }
        return connection;
    }

    private void open(final MDHConnection connection, String id, HttpExchange exchange) {
        Log.log(this, "Handling a new MDH connection, ID=" + id + ".", 2, 2564);
        Headers headers = exchange.getRequestHeaders();
        connection.setID(id);
        connection.setRemoteAddr(exchange.getRemoteAddress().getAddress().getHostAddress());
        if (headers.containsKey("Via"))
            connection.setViaHeader(headers.getFirst("Via"));
        connection.setKeepAliveRx(number(headers, KEEP_ALIVE_RX, 0));
        connection.setKeepAliveTx(number(headers, KEEP_ALIVE_TX, 0));
        connection.setKeepAliveWait(number(headers, KEEP_ALIVE_WAIT, MDHConnection.KEEP_ALIVE_WAIT_DEFAULT));

        final DeviceProtocol dp = DeviceProtocolFactory.create(connection);
        connection.setDeviceProtocol(dp);
        Thread t = new Thread(new Runnable() {
            public void run() {
                ThreadLogInfo.setThreadLogInfo();
                connection.setThreadLogInfo(ThreadLogInfo.getThreadLogInfo());
                // MDHConnection.stop() tells the protocol that the transport closed.
                dp.run();
            }
        });
        t.setName("receive" + connection);
        t.start();
    }

    private static int number(Headers headers, String name, int def) {
        String value = headers.getFirst(name);
        return value == null ? def : Integer.parseInt(value.trim());
    }

    /**
     * Passes the messages in body up the stack, once the protocol thread has attached it.
     */
    private void deliver(MDHConnection connection, byte[] body) {
        while (!connection.isInitialized()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        int off = 0;
        while (off < body.length) {
            byte[] data = new byte[ByteUtil.getMultiByte(body, off, 2)];
            System.arraycopy(body, off + 2, data, 0, data.length);
            connection.receiveIncomingMessage(new MessageImpl(data));
            off += 2 + data.length;
        }
    }
}
