package net.syralia.edp.server;

import java.util.HashMap;
import java.util.Map;

/**
 * The MDH connections that are open, by the ID the device gives in its requests.
 */
public class MDHConnections {

    private static MDHConnections instance;

    private Map connections = new HashMap();

    private MDHConnections() {
    }

    public static synchronized MDHConnections getInstance() {
        if (instance == null)
            instance = new MDHConnections();
        return instance;
    }

    /**
     * Returns the connection with the given ID, creating it on first use.
     */
    public synchronized MDHConnection getConnection(String id) {
        MDHConnection connection = (MDHConnection) connections.get(id);
        if (connection == null) {
            connection = new MDHConnection();
            connections.put(id, connection);
        }
        return connection;
    }

    /**
     * Forgets the connection with the given ID; its next request opens a new connection.
     */
    public synchronized void removeConnection(String id) {
        connections.remove(id);
    }
}
