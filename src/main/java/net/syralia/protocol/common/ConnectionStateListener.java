package net.syralia.protocol.common;

/**
 * Hears how a connection to a device ends up.
 */
public interface ConnectionStateListener {

    void connectionComplete(DeviceIdentifier deviceID);

    void connectionFailed(DeviceIdentifier deviceID);
}
