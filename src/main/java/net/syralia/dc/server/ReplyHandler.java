package net.syralia.dc.server;

/**
 * Takes the replies of a DirectConnect device.
 */
public interface ReplyHandler {

    /** @return true when the reply was handled. */
    boolean handle(byte[] reply);

    String getName();
}
