package net.syralia.protocol.server;

import java.util.HashMap;

/**
 * Named facts about one connection, such as the protocol and the layer that carries it.
 */
public class ConnectionReport {

    private HashMap properties = new HashMap();

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public String toString() {
        return properties.toString();
    }
}
