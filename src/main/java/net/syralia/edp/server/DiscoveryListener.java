package net.syralia.edp.server;

import java.net.URL;

/**
 * Hears what the device tells in discovery.
 */
public interface DiscoveryListener {

    void discoveryDestination(DiscoveryInformation di);

    void destinationURLArrived(URL destinationURL);

    void discoveryDone(DiscoveryInformation di);
}
