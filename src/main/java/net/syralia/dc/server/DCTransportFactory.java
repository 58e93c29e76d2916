/*
 * Hands out a new DC transport, with no stream attached, and a new listening control on each call;
 * the factory itself keeps no state.
 */
package net.syralia.dc.server;

import net.syralia.protocol.common.ListeningControl;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.protocol.common.TransportFactory;

/**
DirectConnect API.
*/

public class DCTransportFactory implements TransportFactory
{
	public ProtocolTransport getTransport()
	{
		return( new DirectConnectTransport() );
	}


	public ListeningControl getListeningControl()
	{
		return( new DirectConnectListeningControl() );
	}
}
