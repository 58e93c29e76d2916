/*
 * Base for commands that carry a name and a byte array set by a subclass; execute passes the
 * command to a transport, which writes those bytes.
 */
package net.syralia.dc.server;

import java.io.IOException;

/**
DirectConnect API.
*/

public abstract class AbstractCommand implements Command
{
	protected String	name;
	protected byte		cmd[];


	public AbstractCommand( String aName )
	{
		name = aName;
	}


	public void execute( DirectConnectTransport aTransport ) throws IOException
	{
		aTransport.send( this );
	}


	public byte[] getCmd()
	{
		return( cmd );
	}


	protected void setCmd( byte aCmd[] )
	{
		cmd = aCmd;
	}


	public String getName()
	{
		return( name );
	}
}
