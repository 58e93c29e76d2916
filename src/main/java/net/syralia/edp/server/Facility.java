package net.syralia.edp.server;

import net.syralia.protocol.common.DeviceIdentifier;

/**
 * A service of the device reached through its own multiplexer subchannel.
 */
public interface Facility {

    void setDeviceID(DeviceIdentifier deviceID);

    /**
     * @return true when the facility carries message passing, whose scheme it enforces.
     */
    boolean isMPschema();
}
