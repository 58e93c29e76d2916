package net.syralia.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * STAND-IN, not part of the server: a DirectConnect device. It connects to the server's DC port,
 * or listens for the server to connect, and answers each command. A command is one line of
 * text ending in '\n'; the reply is that line reversed, also ending in '\n'.
 * Run: DcDevice connect|listen host port
 */
public class DcDevice extends Thread {

    private volatile ServerSocket server;
    private volatile Socket socket;

    private DcDevice() {
        super("DcDevice");
        setDaemon(true);
    }

    /** Connects to the server's DC port and starts answering. */
    public static DcDevice connect(String host, int port) throws IOException {
        DcDevice device = new DcDevice();
        device.socket = new Socket(host, port);
        device.start();
        return device;
    }

    /** Listens on host:port; the first connection from the server is answered. */
    public static DcDevice listen(String host, int port) throws IOException {
        DcDevice device = new DcDevice();
        device.server = new ServerSocket(port, 1, InetAddress.getByName(host));
        device.start();
        return device;
    }

    public void run() {
        try {
            if (socket == null) {
                socket = server.accept();
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            OutputStream out = socket.getOutputStream();
            String command;
            while ((command = in.readLine()) != null) {
                out.write((new StringBuilder(command).reverse() + "\n").getBytes("ISO-8859-1"));
                out.flush();
            }
        } catch (IOException e) {
            // the connection is gone
        } finally {
            close();
        }
    }

    /** Closes the connection (the server sees the device close) and stops listening. */
    public synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[2]);
        DcDevice device = "listen".equals(args[0]) ? listen(args[1], port) : connect(args[1], port);
        device.join();
    }
}
