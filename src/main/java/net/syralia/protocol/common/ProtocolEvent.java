package net.syralia.protocol.common;

/**
 * Something that happened to a connection, with the time it happened.
 */
public interface ProtocolEvent {

    long getMillis();

    /**
     * Describes this event and the time passed since prev, which may be null.
     */
    String toString(ProtocolEvent prev);
}
