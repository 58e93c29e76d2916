package net.syralia.protocol.common;

/**
 * Makes the transports of one kind, and controls listening for them.
 */
public interface TransportFactory {

    ProtocolTransport getTransport();

    /**
     * @return the listening control, or null when devices cannot connect on this transport.
     */
    ListeningControl getListeningControl();
}
