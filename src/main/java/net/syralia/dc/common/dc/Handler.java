package net.syralia.dc.common.dc;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
URL handler for the "dc" scheme, so a DirectConnect device can be named by a URL such as
dc://127.0.0.1:3199. The URL only names the device; DirectConnect transports reach it.
*/

public class Handler extends URLStreamHandler
{
	private static final String	PKGS_PROP	= "java.protocol.handler.pkgs";
	private static final String	PKG			= "net.syralia.dc.common";


	/**
	 * Adds this package to the "|"-separated handler packages, keeping the packages already
	 * there. A second call finds the package present and changes nothing.
	 */
	public static void install()
	{
		synchronized( System.getProperties() )
		{
			String pkgs = System.getProperty( PKGS_PROP );
			if( pkgs == null || pkgs.trim().length() == 0 )
			{
				System.setProperty( PKGS_PROP, PKG );
			}
			else if( !( "|" + pkgs + "|" ).contains( "|" + PKG + "|" ) )
			{
				System.setProperty( PKGS_PROP, pkgs + "|" + PKG );
			}
		}
	}


	protected URLConnection openConnection( URL aURL ) throws IOException
	{
		throw new IOException( "A dc URL names a DirectConnect device and opens no stream: " + aURL );
	}
}
