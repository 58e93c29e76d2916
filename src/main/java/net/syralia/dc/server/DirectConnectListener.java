package net.syralia.dc.server;

/**
Hears of each DirectConnect device that connects to the server.
*/

public interface DirectConnectListener
{
	public void newConnection( DirectConnectTransport aTransport );
}
