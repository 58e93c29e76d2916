package net.syralia.protocol.server;

import java.net.URL;
import java.util.Date;
import java.util.List;

import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.ProtocolEvent;

/**
 * One connected device as the host sees it, whatever protocol carries it.
 */
public interface DeviceConnection {

    DeviceIdentifier getDeviceID();

    String getDeviceType();

    URL getDestination();

    String getTransportName();

    int getVersion();

    Date getStartTime();

    ConnectionReport getConnectionReport();

    TrafficReport getTrafficReport();

    /**
     * Asks the device to close the connection.
     */
    void disconnect();

    /**
     * Asks the device to connect to the first reachable of the destinations instead.
     */
    void redirect(List destinations);

    /**
     * Applies the server's shutdown strategy to this connection.
     */
    void shutdownConnection();

    /**
     * Closes the connection at once, without telling the device.
     */
    void closeTransport();

    boolean closed();

    boolean closedByDevice();

    void addConnectionStateListener(ConnectionStateListener listener);

    void addEvent(ProtocolEvent event);

    /**
     * Logs the events recorded for this connection.
     */
    void dumpEventList();
}
