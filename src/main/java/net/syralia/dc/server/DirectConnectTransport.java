/*
 * Holds one DC connection. It writes command bytes to a bidirectional stream, and its run loop, on
 * its own thread, reads replies through a ReplyWaiter, queues them and passes each one to a
 * ReplyHandler. A state object decides what sends, exceptions and the loop condition do: Waiting
 * before run, Open while the loop runs, and Closed once it ends or disconnect is called. Setting
 * the device identifier registers the transport with the device connection manager, and run
 * removes it when the loop ends.
 */
package net.syralia.dc.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.EventTracker;
import net.syralia.protocol.common.ProtocolEvent;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.protocol.server.ConnectionReport;
import net.syralia.protocol.server.DeviceConnection;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.protocol.server.TrafficReport;
import net.syralia.util.BlockingQueue;
import net.syralia.util.PropertiesManager;
import net.syralia.util.io.BidirectionalStream;
import net.syralia.util.io.InputStreamUtil;
import net.syralia.util.log.Log;
import net.syralia.util.log.ThreadLogInfo;

/**
DirectConnect API.
*/

public class DirectConnectTransport implements ProtocolTransport, DeviceConnection, Runnable
{
	/**
	 * Event tracking and dumps work only when server.debug.messages is exactly "true"; the
	 * property is read once, when the instance is created.
	 */
	private boolean				debugEnabled = "true".equals( PropertiesManager.getInstance().getProperty( "server.debug.messages" ) );
	private int					version;
	private String				deviceType;
	private BidirectionalStream	stream;
	private InputStream			is;
	private OutputStream		os;
	private ReplyWaiter			waiter;
	private TrafficReport		traffic;
	private ConnectionReport	connReport;
	private EventTracker		eventTracker;	// tracks message transactions
	private DeviceIdentifier	deviceID;
	private BlockingQueue		queue;
	private ReplyHandler		handler;
	private URL					destination;
	private List				stateListeners;
	/**
	 * Volatile because the run thread reads the state while other threads, such as one calling
	 * disconnect, replace it.
	 */
	private volatile TransportState	state;
	private Date				startTime;


	public DirectConnectTransport()
	{
		// Starting in Waiting lets sends pass the state check, while closed() reports true until
		// run switches to Open.
		setState( new TransportWaiting( ) );
		stateListeners	= new ArrayList();
		connReport		= new ConnectionReport();
		traffic			= new TrafficReport();
		queue			= new BlockingQueue();
		eventTracker	= new EventTracker();
		// The default waiter reads replies from the stream; the handler placeholder keeps
		// processReplies from meeting a null handler.
		setReplyWaiter( new DefaultReplyWaiter( this ) );
		setReplyHandler( null );
		startTime = new Date();
	}


	public DirectConnectTransport( BidirectionalStream aBidirectionalStream )
	{
		this();
		setBidirectionalStream( aBidirectionalStream );
	}


    public void connect( ConnectionProperties aConnectionProperties ) throws Exception
    {
    }


    public void addEvent( ProtocolEvent aProtocolEvent )
    {
        if( debugEnabled )
		{
			eventTracker.add( aProtocolEvent );
		}
    }


    public void dumpEventList()
    {
        if( debugEnabled )
		{
            Log.log( this, eventTracker.toString(), 1, 8196 );
		}
    }


    public ConnectionReport getConnectionReport()
    {
        return( connReport );
    }


	public void setConnectionReport( ConnectionReport aConnectionReport )
	{
		connReport = aConnectionReport;
	}


	public int getVersion()
	{
		return( version );
	}


	public void setVersion( int aVersion )
	{
		version = aVersion;
	}


    public void addConnectionStateListener( ConnectionStateListener aConnectionStateListener )
    {
        stateListeners.add( aConnectionStateListener );
    }


    public void setDestination( URL aDestination )
    {
        destination = aDestination;
    }


	public InputStream getInputStream()
	{
		return( is );
	}


	public void setReplyWaiter( ReplyWaiter aReplyWaiter )
	{
		waiter = aReplyWaiter;
		if( waiter == null )
		{
			// A null waiter becomes one that never returns a reply, so receive then only drains
			// the queue.
			waiter = new NullReplyWaiter();
		}
	}


	public void setReplyHandler( ReplyHandler aReplyHandler )
	{
		handler = aReplyHandler;
		if( handler == null )
		{
			// The placeholder reports every reply as handled, so replies are dropped without the
			// "No handler" log line.
			handler = new ReplyHandler() { public boolean handle( byte[] aReply ) { return( true ); } public String getName() { return( "" ); } };
		}
	}


	public void setBidirectionalStream( BidirectionalStream aBidirectionalStream )
	{
		// Only this method sets is and os; the no-arg constructor leaves them unset, so a stream
		// must be attached before any read, available or send.
		stream = aBidirectionalStream;
		try
		{
			is = stream.getInputStream();
			os = stream.getOutputStream();
		}
		catch( IOException e )
		{
			// If only the output stream fails, is has already been replaced while os keeps its
			// earlier value.
			Log.log( this, "Couldn't get Input or Output Stream: " + e.getMessage(), 4, 2116 );
		}
	}


	public Date getStartTime()
	{
		return( startTime );
	}


	private void notifyNewConnection()
	{
		getDCM().addDeviceConnection( deviceID, this );
	}


	private DeviceConnectionManager getDCM()
	{
		return( DeviceConnectionManager.getInstance() );
	}


	public void run()
	{
		ThreadLogInfo.setThreadLogInfo();
		// Open lets the loop run and makes onException rethrow, so a read failure leaves the loop
		// through the IOException catch below.
		setState( new TransportOpen() );
		try
		{
			while( state.isOpen() )
			{
				// Each pass blocks until the waiter returns a reply; end of stream or a read error
				// reaches the catch through the Open state.
				receive( true );
			}
		}
		catch( IOException e )
		{
			Log.log( this, "Exception: " + e.toString(), 4, 8192 );
		}
		// Runs however the loop ends, including after an IOException; later sends throw.
		setState( new TransportClosed() );
		closeTransport();
		getDCM().removeDeviceConnection( deviceID );
	}


	public void send( Command aCommand ) throws IOException
	{
		send( aCommand.getCmd() );
	}


	public void send( byte[] aBytes ) throws IOException
	{
		// The state check comes before the write, so once Closed, onSend throws and nothing is
		// written or counted.
		state.onSend();
		// A null array, such as from a command whose cmd was never set, is accepted and sends
		// nothing.
		if( aBytes != null )
		{
			os.write( aBytes );
			traffic.incBytesOut( aBytes.length );
		}
	}


	private void processReplies() throws Exception
	{
		// Drains every queued reply before returning; a handler that returns false is only logged,
		// and draining goes on.
		while( !queue.isEmpty() )
		{
			QueuedMessage qm = nextMessage();
			if( qm != null )
			{
				if( !handler.handle( qm.getMsg() ) )
				{
					Log.log( this, "No handler processed the DirectConnectTransport reply.", 4, 8192 );
				}
			}
		}
	}


	private QueuedMessage nextMessage()
	{
		try
		{
			return( (QueuedMessage) queue.get() );
		}
		catch( InterruptedException e )
		{
			return( null );
		}
	}


	/**
	 * When aBlocking is false and no bytes are available, the default waiter returns null, so only
	 * replies already queued are processed.
	 */
	public void receive( boolean aBlocking ) throws IOException, EOFException
	{
		try
		{
			byte[] reply = waiter.receive( aBlocking );
			if( reply != null )
			{
				queue.put( new QueuedMessage( reply ) );
			}
			processReplies();
		}
		catch( Exception e )
		{
			try
			{
				// The state decides the outcome: Open rethrows, and the error is wrapped here as
				// an IOException that keeps only the message; Waiting and Closed swallow it, so
				// receive returns normally.
				state.onException( e );
			}
			catch( Exception e2 )
			{
				throw new IOException( e2.getMessage() );
			}
		}
	}


	public void setDeviceID( DeviceIdentifier aDeviceID )
	{
		deviceID = aDeviceID;
		// Registers on every call, so setting a new ID registers this transport again under that
		// ID.
		notifyNewConnection();
	}


	public DeviceIdentifier getDeviceID()
	{
		return( deviceID );
	}


	public String getDeviceType()
	{
		return( deviceType );
	}


	public void setDeviceType( String aDeviceType )
	{
		deviceType = aDeviceType;
	}


	public URL getDestination()
	{
		return( destination );
	}


	public String getTransportName()
	{
		return( "DC" );
	}


	public void redirect( List anInetAddresses )
	{
		;
	}


	public void start()
	{
		;
	}


	public void stop()
	{
		;
	}


	private synchronized void setState( TransportState aState )
	{
		state = aState;
	}


	/**
	 * The state before run starts: sends pass, exceptions are swallowed, and the loop condition is
	 * false.
	 */
	class TransportWaiting implements TransportState
	{
		public void onSend() throws IOException
		{
		}


		public void onException( Exception e ) throws Exception
		{
			;
		}


		public boolean isOpen()
		{
			return( false );
		}
	}


	class TransportOpen implements TransportState
	{
		public void onSend() throws IOException
		{
		}


		public void onException( Exception e ) throws Exception
		{
			Log.log( this, "Uncaught exception handling a DirectConnectTransport reply: " + e, 4, 8192 );
			throw( e );
		}


		public boolean isOpen()
		{
			return( true );
		}
	}


	/**
	 * The final state: sends throw an IOException, receive failures are swallowed, and closed()
	 * reports true.
	 */
	class TransportClosed implements TransportState
	{
		public void onSend() throws IOException
		{
			throw new IOException( "Connection is closed." );
		}


		public void onException( Exception e ) throws Exception
		{
			;
		}


		public boolean isOpen()
		{
			return( false );
		}
	}


	interface TransportState
	{
		public void onSend() throws IOException;
		public void onException( Exception aException ) throws Exception;
		public boolean isOpen();
	}


	class NullReplyWaiter implements ReplyWaiter
	{
		public byte[] receive( boolean aBlocking ) throws IOException
		{
			return( null );
		}
	}


	class QueuedMessage
	{
		private byte[] msg;


		public QueuedMessage( byte[] aMsg )
		{
			msg = aMsg;
		}


		public byte[] getMsg()
		{
			return( msg );
		}
	}


	/**
	 * Closed is set before the stream is closed, so a blocked read that fails on the closed stream
	 * is swallowed, and the run loop exits at its next check.
	 */
	public void disconnect()
	{
		setState( new TransportClosed() );
		shutdownConnection();
	}


    public TrafficReport getTrafficReport()
	{
		return( traffic );
	}


	public void shutdownConnection()
	{
		try
		{
			stream.close();
		}
		catch( IOException e )
		{
			Log.log( this, "IOException closing stream: " + e.getMessage(), 4, 2564 );
		}
	}


    /**
     * Called at the end of run, which may follow disconnect, so the stream can be closed twice;
     * unlike shutdownConnection, this logs nothing.
     */
    public void closeTransport()
	{
		try
		{
			stream.close();
		}
		catch( Exception ugly )
		{
			// Failures while closing are ignored.
		}
	}


	public int available() throws IOException
	{
		return( is.available() );
	}


	public byte[] read( int aLength ) throws IOException
	{
		byte[] data = InputStreamUtil.readExactly( is, aLength );
        traffic.incBytesIn( data.length );
		return( data );
	}


	public boolean closed()
	{
		return( !state.isOpen() );
	}


	/**
	 * Always false: the transport does not record which side closed the connection.
	 */
	public boolean closedByDevice()
	{
		return( false );
	}
}
