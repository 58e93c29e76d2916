package net.syralia.edp.server;

import java.net.URL;

/**
 * What the device has told in discovery: its type and its destination.
 */
public class DiscoveryInformation {

    private String deviceType;
    private URL destination;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public URL getDestination() {
        return destination;
    }

    public void setDestination(URL destination) {
        this.destination = destination;
    }
}
