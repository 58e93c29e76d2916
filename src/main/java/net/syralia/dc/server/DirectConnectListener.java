package net.syralia.dc.server;

/**
 * Hears of each DirectConnect device that connects to the server.
 */
public interface DirectConnectListener {

    void newConnection(DirectConnectTransport transport);
}
