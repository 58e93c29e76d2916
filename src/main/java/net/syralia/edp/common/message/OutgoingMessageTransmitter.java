package net.syralia.edp.common.message;

/**
 * A component that passes outgoing messages down to a receiver.
 */
public interface OutgoingMessageTransmitter {

    void setOutgoingMessageReceiver(OutgoingMessageReceiver omr);
}
