package net.syralia.dc.server;

import java.io.IOException;

/**
DirectConnect API.
*/

class DefaultReplyWaiter implements ReplyWaiter
{
	private DirectConnectTransport	transport;


	public DefaultReplyWaiter( DirectConnectTransport aTransport )
	{
		transport = aTransport;
	}


	public byte[] receive( boolean aBlocking ) throws IOException
	{
		if( !aBlocking && transport.available() == 0 )
		{
			return( null );
		}

		// A blocking receive waits for the first byte; at end of stream read throws EOFException.
		byte first[] = ( transport.available() == 0 ) ? transport.read( 1 ) : new byte[0];

		// Wait until the number of available bytes stops changing.
		int returnedLength = transport.available();
		// Starting at 0 makes the loop poll at least once when bytes are waiting; a message ends
		// once a 100 ms pass adds no bytes.
		int lastLength = 0;
		while( returnedLength != lastLength )
		{
			try
			{
				Thread.sleep( 100 );
			}
			catch( InterruptedException e )
			{
				;
			}
			lastLength = returnedLength;
			returnedLength = transport.available();
		}

		byte rest[] = transport.read( returnedLength );
		byte reply[] = new byte[first.length + rest.length];
		System.arraycopy( first, 0, reply, 0, first.length );
		System.arraycopy( rest, 0, reply, first.length, rest.length );
		return( reply );
	}
}
