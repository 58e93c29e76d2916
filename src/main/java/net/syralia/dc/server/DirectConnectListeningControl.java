/*
 * Accepts incoming DC connections on a port, 3199 by default. Each accepted socket is wrapped in a
 * transport, its read loop is started on a new thread, and the transport is passed to the current
 * listener. A do-nothing listener stands in whenever none is set.
 */
package net.syralia.dc.server;

import java.io.IOException;
import java.net.Socket;

import net.syralia.protocol.common.ListeningControl;
import net.syralia.util.log.Log;
import net.syralia.util.net.SocketServer;
import net.syralia.util.net.SocketStream;

/**
DirectConnect API.
*/

public class DirectConnectListeningControl implements ListeningControl
{
	public static final int DC_DEFAULT_PORT = 3199;
	private boolean			usingDC = true;
	private SocketServer	socketServer;
	private DirectConnectListener listener;


	public DirectConnectListeningControl()
	{
		setListener( null );
	}


	public boolean enabled()
	{
		return( usingDC );
	}


	public void setListener( DirectConnectListener aListener )
	{
		listener = aListener;
		if( listener == null )
		{
			listener = new DirectConnectListener() { public void newConnection( DirectConnectTransport aDCT ) { } };
		}
	}


	public void stop()
	{
		if( socketServer != null )
		{
			socketServer.stop();
		}
	}


	public void start( )
	{
		start( DC_DEFAULT_PORT );
	}


	public void start( int aPort )
	{
		Log.log( this, ">>>>>>>Listen for DC connections at: " + aPort );
		// Calling start again while a server exists does nothing, even with a different port,
		// though the log line above is still written.
		if( socketServer == null )
		{
			try
			{
				socketServer = new SocketServer( aPort,
					new SocketServer.Handler()
					{
						public void handle( Socket aSocket )
						{
							listener.newConnection( handleNewSocket( aSocket ) );
						}
					}
				);
			}
			catch( IOException e )
			{
				// Turns a failure to create the server into an unchecked exception; socketServer
				// stays null, so start can be tried again.
				throw new RuntimeException( "Failure to connect: " + e.getMessage() );
			}
		}
	}


	private DirectConnectTransport handleNewSocket( Socket aSocket )
	{
		DirectConnectTransport transport =
			new DirectConnectTransport( new SocketStream( aSocket ) );

		Thread t = new Thread( transport );
		t.setName( "dct" + transport );
		t.start();

		return( transport );
	}
}
