package net.syralia.dc.server;

import java.io.IOException;

/**
 * Reads one reply of a DirectConnect device.
 */
public interface ReplyWaiter {

    /**
     * @param blocking true to wait for the device.
     * @return the reply, or null when there is none.
     */
    byte[] receive(boolean blocking) throws IOException;
}
