package net.syralia.edp.common.message;

/**
 * A component that passes incoming messages up to a receiver.
 */
public interface IncomingMessageTransmitter {

    void setIncomingMessageReceiver(IncomingMessageReceiver imr);
}
