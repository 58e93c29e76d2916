package net.syralia.edp.common.message;

/**
 * A component that takes messages going down to the device.
 */
public interface OutgoingMessageReceiver extends MessageComponent {

    void receiveOutgoingMessage(Message message);
}
