/*
 * Opens outgoing DC connections. The host and port come from the connection properties, a socket
 * is opened, and the socket is wrapped in a transport whose read loop is started on its own
 * thread. Setting the device identifier afterwards registers the transport with the device
 * connection manager.
 */
package net.syralia.dc.server;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import net.syralia.protocol.common.ConnectionInitiator;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.util.log.Log;
import net.syralia.util.net.SocketStream;

/**
DirectConnect API.
*/

public class DirectConnectInitiator implements ConnectionInitiator
{
	public void connect( ConnectionProperties aConnectionProperties ) throws Exception
	{
		InetAddress  inetAddress = aConnectionProperties.getInetAddress();
		int dcPort = aConnectionProperties.getPort();
		String host = inetAddress.getHostAddress();
		// If the address text contains a colon, the text after the first colon is parsed as the
		// port; when that text is not a number, the configured port is kept.
		int colonPos = host.indexOf( ":" );
		if( colonPos != -1 )
		{
			try
			{
				dcPort = Integer.parseInt( host.substring( colonPos + 1, host.length() ) );
			}
			catch( NumberFormatException e ) { ; }
		}
		logMessage( "Opening: " + inetAddress.getHostName() + ":" + dcPort );
		DirectConnectTransport transport = open( inetAddress.getHostName(), dcPort );
		if( transport == null )
		{
			throw new ConnectException( "Cannot open a DC connection to " + inetAddress.getHostName() + ":" + dcPort );
		}
		transport.setDeviceID( aConnectionProperties.getDeviceIdentifier() );
	}


	/**
	 * Returns null instead of throwing when the socket cannot be opened or handed off; connect
	 * turns that null into a ConnectException.
	 */
	public DirectConnectTransport open( String aHost, int aPort )
	{
		try
		{
			return( handleNewSocket( new Socket( aHost, aPort ) ) );
		}
		catch( Exception e )
		{
			logMessage( e.toString() );
		}

		return( null );
	}


	/**
		Connect to a remote direct connect client.
	*/

	public static DirectConnectTransport connect( String aHost, int aPort )
	{
		return( new DirectConnectInitiator().open( aHost, aPort ) );
	}


	private void logMessage( String aMessage )
	{
		Log.log( this, aMessage, 2, 8196 );
	}


	private DirectConnectTransport handleNewSocket( Socket aSocket )
	{
		logMessage( "Handling a new DC connection." );
		DirectConnectTransport transport =
			new DirectConnectTransport( new SocketStream( aSocket ) );

		Thread t = new Thread( transport );
		t.setName( "dct" + transport );
		t.start();

		return( transport );
	}
}
