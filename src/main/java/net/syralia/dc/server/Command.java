package net.syralia.dc.server;

import java.io.IOException;

/**
A command the server sends to a DirectConnect device.
*/

public interface Command
{
	/**
	 * Returns the bytes of the command as they go on the wire.
	 */
	public byte[] getCmd();


	public String getName();


	/**
	 * Sends this command over the transport.
	 */
	public void execute( DirectConnectTransport aTransport ) throws IOException;
}
