/*
 * Plugin entry for the DC protocol. Construction installs the DC handler, and the plugin stores
 * the name, device type, description, protocol context and connection mechanism it is given. A
 * request for a transport factory returns a new DCTransportFactory whatever the identifier, the
 * list of factory names is always empty, and added factories are discarded. Start and stop do
 * nothing.
 */
package net.syralia.dc.server;

import java.util.ArrayList;
import java.util.List;

import net.syralia.dc.common.dc.Handler;
import net.syralia.protocol.common.ConnectionMechanism;
import net.syralia.protocol.common.DefaultDeviceIdentifierFactory;
import net.syralia.protocol.common.DeviceIdentifierFactory;
import net.syralia.protocol.common.ProtocolContext;
import net.syralia.protocol.common.ProtocolPlugin;
import net.syralia.protocol.common.TransportFactory;

/**
DirectConnect API.
*/

public class DirectConnectProtocolPlugin implements ProtocolPlugin
{
	private String              name;
	private String              deviceType;
	private String              description;
	private ProtocolContext     context;
	private ConnectionMechanism conMech;


	public  DirectConnectProtocolPlugin()
	{
		// Runs on each construction, before any setter can be called.
		Handler.install();
	}


	public void setProtocolContext( ProtocolContext aProtocolContext )
	{
		context = aProtocolContext;
	}


	public ProtocolContext getProtocolContext()
	{
		return( context );
	}


	public DeviceIdentifierFactory getDeviceIdentifierFactory()
	{
		return( new DefaultDeviceIdentifierFactory() );
	}


	/**
	 * Factories passed here are not stored, so getTransportFactory never returns them.
	 */
	public void addTransportFactory( String aName, TransportFactory aFactory )
	{
		;
	}


	public void setConnectionMechanism( ConnectionMechanism aConnectionMechanism )
	{
		conMech = aConnectionMechanism;
	}


	public ConnectionMechanism getConnectionMechanism()
	{
		return( conMech );
	}


	/**
	 * The identifier is ignored, and each call builds a new factory.
	 */
	public TransportFactory getTransportFactory( String aTransportIdentifier )
	{
		return( new DCTransportFactory() );
	}


	public List getTransportFactoryNames()
	{
		return( new ArrayList() );
	}


	public void start()
	{
		;
	}


	public void stop()
	{
		;
	}


	public void setName( String aName )
	{
		name = aName;
	}


	public void setDeviceType( String aDeviceType )
	{
		deviceType = aDeviceType;
	}


	public void setDescription( String aDescription )
	{
		description = aDescription;
	}


	public String getName()
	{
		return( name );
	}


	public String getDeviceType()
	{
		return( deviceType );
	}


	public String getDescription()
	{
		return( description );
	}
}
