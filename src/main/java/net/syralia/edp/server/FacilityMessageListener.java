package net.syralia.edp.server;

/**
 * Hears that a facility has received a message.
 */
public interface FacilityMessageListener {

    void messageReceived(Facility facility);
}
