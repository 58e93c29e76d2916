package net.syralia.protocol.common;

/**
 * Starts and stops listening for devices that connect to the server.
 */
public interface ListeningControl {

    void start();

    void stop();
}
