package net.syralia.edp.common;

import java.net.URL;

import net.syralia.protocol.common.DeviceID;

/**
 * Hears how the security handshake of a connection goes.
 */
public interface SecurityListener {

    /**
     * The handshake is done; id is the peer device's.
     */
    void securityDone(DeviceID id);

    void securityFailure();

    void deviceIDArrived(DeviceID deviceID);

    /**
     * The peer's destination URL has arrived in the handshake.
     */
    void destinationURLArrived(URL destinationURL);
}
