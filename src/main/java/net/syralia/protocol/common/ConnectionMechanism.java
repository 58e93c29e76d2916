package net.syralia.protocol.common;

/**
 * How the host asks a plug-in to connect to a device.
 */
public interface ConnectionMechanism {

    /**
     * The listener hears whether each connection made through this mechanism completes.
     */
    void setConnectionStateListener(ConnectionStateListener listener);

    void connectImpl(ConnectionProperties connectionProperties) throws ConnectionException;
}
