package net.syralia.protocol.server;

import net.syralia.protocol.common.DeviceIdentifier;

/**
 * Hears of devices that the DeviceConnectionManager gains and loses.
 */
public interface DeviceConnectionListener {

    void newConnection(DeviceIdentifier deviceID);

    void lostConnection(DeviceIdentifier deviceID);
}
