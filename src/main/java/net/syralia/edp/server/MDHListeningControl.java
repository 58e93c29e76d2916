package net.syralia.edp.server;

import net.syralia.protocol.common.ListeningControl;
import net.syralia.util.PropertiesManager;
import net.syralia.util.PropertyConstants;
import net.syralia.util.log.Log;
import net.syralia.util.net.httpd.HttpServer;

/**
 * Manages listening to incoming MDH data.
 */
public class MDHListeningControl
        implements
        ListeningControl, PropertyConstants {

    /**
     * Shared instance, created by getInstance on first use.
     */
    private static MDHListeningControl instance;

    /**
     * Returns the shared MDHListeningControl instance, creating it on first use.
     */
    public static synchronized MDHListeningControl getInstance() {
        if (instance == null)
            instance = new MDHListeningControl();
        return instance;
    }

    private MDHListeningControl() {
    }

    private boolean started = false;

    /**
     * Marks this listener as stopped. Existing connections are left alone.
     */
    public void stop() {
        started = false;
    }

    /**
     * Starts this listener if MDH is enabled. Does nothing if already started.
     */
    public void start() {

        // A second call to start does not register the servlet again.
        if (started)
            return;

        if ("true".equalsIgnoreCase(PropertiesManager.getInstance().getProperty("devproto.mdh.enabled"))) {
            // The servlet is attached to the built-in HTTP server only when that server is
            // enabled. Otherwise the listener is still marked started.
            if ("true".equalsIgnoreCase(PropertiesManager.getInstance().getProperty("server.miniserver.enabled"))) {
                HttpServer.getInstance().setServlet(MDHServlet.getInstance());
            }
            started = true;
            Log.log(this, "Started listening to MDH requests.", 2, 8192);
        } else
            Log.log(this, "MDH connections are disabled.", 2, 8192);
    }

    public boolean isStarted() {
        return started;
    }

    public String toString() {
        return "MDH Listening";
    }

}
