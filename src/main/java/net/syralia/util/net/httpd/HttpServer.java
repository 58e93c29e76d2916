package net.syralia.util.net.httpd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpHandler;

import net.syralia.util.PropertiesManager;
import net.syralia.util.log.Log;

/**
 * The built-in HTTP server. It listens on the loopback address at the port set by
 * "server.miniserver.port" and hands every request to its one servlet. The JDK's HTTP server
 * does the work; it is started by the first setServlet.
 */
public class HttpServer {

    private static final int DEFAULT_PORT = 8080;

    private static HttpServer instance = null;

    private com.sun.net.httpserver.HttpServer server = null;

    private HttpServer() {
    }

    public static synchronized HttpServer getInstance() {
        if (instance == null) {
            instance = new HttpServer();
        }
        return instance;
    }

    /**
     * Puts servlet in charge of every request path, in place of any earlier servlet. Each request
     * runs on a thread of its own, so a servlet may hold a request open while others are served.
     */
    public synchronized void setServlet(HttpHandler servlet) {
        if (server != null) {
            server.removeContext("/");
            server.createContext("/", servlet);
            return;
        }
        int port = PropertiesManager.getInstance().getNumericProperty("server.miniserver.port", DEFAULT_PORT);
        try {
            server = com.sun.net.httpserver.HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException ex) {
            throw new RuntimeException("Failure to open HTTP port " + port + ": " + ex.getMessage());
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", servlet);
        server.start();
        Log.log(this, "Listening for HTTP requests on port " + port + ".", 2, 8192);
    }
}
