package net.syralia.edp.server;

/**
 * Hears that the device has sent a log message.
 */
public interface LoggingListener {

    void receivedLog();
}
