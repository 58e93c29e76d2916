package net.syralia.edp.common.message;

/**
 * A component that takes messages coming up from the device.
 */
public interface IncomingMessageReceiver extends MessageComponent {

    void receiveIncomingMessage(Message message);
}
