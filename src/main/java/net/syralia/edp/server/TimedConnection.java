package net.syralia.edp.server;

/**
 * A connection whose keep-alive timers TransportTimersHandler runs.
 */
public interface TimedConnection {

    /** @return the time in ms since 1/1/70 at which the receive timer runs out. */
    long getExpiresRx();

    /** @return the time in ms since 1/1/70 at which the transmit timer runs out. */
    long getExpiresTx();

    /** Called when nothing has been received for too long. */
    void wakeupRx();

    /** Called when nothing has been sent for too long. */
    void wakeupTx();
}
