package net.syralia.edp.server;

/**
 * Hears that a message from the device has arrived through message passing.
 */
public interface DeviceMessageListener {

    void messageReceived(MessagePassing messagePassing);
}
