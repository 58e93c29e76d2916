package net.syralia.protocol.common;

/**
 * A connection to a device could not be made.
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
