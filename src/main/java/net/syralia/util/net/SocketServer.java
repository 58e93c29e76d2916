package net.syralia.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.syralia.util.log.Log;

/**
 * Listens on a TCP port and hands each accepted socket to its Handler, on the server's own
 * accept thread.
 */
public class SocketServer implements Runnable {

    /**
     * Takes over one accepted socket.
     */
    public interface Handler {
        void handle(Socket socket);
    }

    private ServerSocket serverSocket;
    private Handler handler;
    private volatile boolean stopped = false;

    public SocketServer(int port, Handler handler) throws IOException {
        this(port, null, handler);
    }

    /**
     * @param bindAddress the local address to listen on, or null for every address.
     */
    public SocketServer(int port, InetAddress bindAddress, Handler handler) throws IOException {
        this.handler = handler;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(bindAddress, port));
        Thread t = new Thread(this, "accept" + port);
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        while (!stopped) {
            try {
                Socket socket = serverSocket.accept();
                handler.handle(socket);
            } catch (IOException e) {
                if (!stopped) {
                    Log.log(this, "Accept failed: " + e.getMessage(), 4, 68);
                }
            } catch (RuntimeException e) {
                Log.log(this, "Handler failed: " + e, 4, 68);
            }
        }
    }

    /**
     * Closes the listening socket; sockets already handed on stay open.
     */
    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
