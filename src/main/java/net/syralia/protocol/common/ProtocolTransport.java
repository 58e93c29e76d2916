package net.syralia.protocol.common;

/**
 * The lowest layer of a protocol: it carries bytes to and from one device.
 */
public interface ProtocolTransport {

    /**
     * Opens the connection to the device the properties name.
     */
    void connect(ConnectionProperties connectionProperties) throws Exception;
}
