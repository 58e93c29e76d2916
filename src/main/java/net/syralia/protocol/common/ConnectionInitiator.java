package net.syralia.protocol.common;

/**
 * Opens a connection from the server to a device.
 */
public interface ConnectionInitiator {

    void connect(ConnectionProperties connectionProperties) throws Exception;
}
