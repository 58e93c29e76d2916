/*
 * A plain holder: the constructor fixes the identifier, address, port and URL, which have no
 * setters, while the transport name and the named properties can be set afterwards.
 */
package net.syralia.protocol.common;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * Names the device to connect to and how: its identifier, address, port and URL, the transport
 * to use, and further named properties.
 */
public class ConnectionProperties {

    private DeviceIdentifier deviceIdentifier;
    private InetAddress inetAddress;
    private int port;
    private String url;
    /**
     * Not set by the constructor, so it stays null until setTransportName is called.
     */
    private String transportName;
    private HashMap properties = new HashMap();

    public ConnectionProperties(DeviceIdentifier deviceIdentifier, InetAddress inetAddress, int port, String url) {
        this.deviceIdentifier = deviceIdentifier;
        this.inetAddress = inetAddress;
        this.port = port;
        this.url = url;
    }

    public DeviceIdentifier getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public int getPort() {
        return port;
    }

    public String getURL() {
        return url;
    }

    public String getTransportName() {
        return transportName;
    }

    public void setTransportName(String transportName) {
        this.transportName = transportName;
    }

    /**
     * Returns null both for a name never set and for one set to null, since the HashMap allows
     * null values; setting a name again replaces its value.
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
