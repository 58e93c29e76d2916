package net.syralia.dc.server;

import java.io.IOException;

/**
 * A command the server sends to a DirectConnect device.
 */
public interface Command {

    /** @return the bytes of the command as they go on the wire. */
    byte[] getCmd();

    String getName();

    /** Sends this command over the transport. */
    void execute(DirectConnectTransport transport) throws IOException;
}
