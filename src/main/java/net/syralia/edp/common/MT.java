package net.syralia.edp.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.server.TimedConnection;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.util.PropertiesManager;
import net.syralia.util.io.BidirectionalStream;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.ThrowableUtil;
import net.syralia.util.log.Log;
import net.syralia.util.log.ThreadLogInfo;
import net.syralia.util.net.SocketStream;

/**
 * Class for message transport of EDP.
 */
public abstract class MT implements Transport, TimedConnection
{
    // Keep-alive rx interval in minutes, or 0 to turn off feature.
    private static final int RXINTERVAL = PropertiesManager.getInstance().
        getNumericProperty("mt.keepalive.rx", 0);
    /**
     * Factor applied to the rx interval before a silent connection is dropped.
     */
    private static final int RXWAIT = PropertiesManager.getInstance().
        getNumericProperty("mt.keepalive.wait", 3);
    
    public static final String NAME = "MT";
    public static final int OLD_SERVER_PORT = 32817;
    public static final int SERVER_PORT = 3197;
    public static final int CLIENT_PORT = 3198;
    
    // Constants - MT
    protected static final int UNKNOWN_MT_VERSION = 0;
    /**
     * Version 1 frames have only a 2-byte length before the payload and no type bytes.
     */
    protected static final int NO_MT_TYPE_VERSION = 1;
    protected static final int FIRST_MT_TYPE_VERSION = 2;
    protected static final int LAST_MT_VERSION = 2;

    protected static final int MT1_FIXED = 2;
    /**
     * Header size in bytes of a frame that has a type. A payload frame is 4 bytes longer than its
     * payload.
     */
    public static final int MT2_FIXED = 4;
    protected static final int MT_VERSION = MT2_FIXED;

    // Constants - MT Types
    protected static final int MT_LEGACY_VERS_RESP = 1;         //Deprecated MT type
    protected static final int MT_VERSION_OK = 16;
    protected static final int MT_VERSION_ERR = 17;
    public static final int MT_OVERLOAD = 18;
    protected static final int MT_RX = 32;
    protected static final int MT_TX = 33;
    protected static final int MT_WAIT = 34;
    protected static final int MT_KEEP_ALIVE = 48;
    /**
     * On the wire this is the 2-byte type 0, 64 that comes before payload data.
     */
    protected static final int MT_PAYLOAD = 64;  // give first payload byte this code

    // Constants - MT Lengths
    protected static final int MT_VERSION_LN = 4;
    protected static final int MT_RX_LN = 2;
    protected static final int MT_TX_LN = 2;
    protected static final int MT_WAIT_LN = 2;
    protected static final int MT_KEEP_ALIVE_LN = 0;
    protected static final int MT_VERSION_OK_LN = 0;
    protected static final int MT_VERSION_ERR_LN = 0;
    public static final int MT_OVERLOAD_LN = 0;

    // Member variables
    private BidirectionalStream stream;
    protected InputStream is;
    protected OutputStream os;
    protected IncomingMessageReceiver imr;
    private boolean started;
    protected boolean stopped;
    protected CountersManager cm = CountersManager.getInstance();
    private long expiresRx = 0;               // Milliseconds since 1/1/70 until this MT expires due to Rx
    private long expiresTx = 0;               // Milliseconds since 1/1/70 until this MT expires due to Tx
    private Date lastRxTime = null;           // Last rx time
    private Date lastTxTime = null;           // Last tx time
    private boolean lastRxKa = false;         // If true, last rx'd msg was a keep-alive
    private boolean lastTxKa = false;         // If true, last tx'd msg was a keep-alive
    private ThreadLogInfo myLogInfo = null;
    
    protected int version = UNKNOWN_MT_VERSION;        // By default, MT version unknown until negotiated
    protected int fixedReadSize = MT_VERSION_LN;
        // Even though MT is fixed length, we start with the longest version length,
        // just in case we are reading V1 version, that doesn't have a type byte.
        
    protected int keepAliveRx = (RXINTERVAL*60);
    protected int keepAliveTx = 0;
        // Indicates the max time in seconds received and transmitted without a message.
        // If a keep-alive doesn't get received during the interval, the connection
        // is terminated.  Zero means there is no keep-alive.
        
    protected int keepAliveWait = RXWAIT;

    // The following booleans govern the MT engine's right to proceed and
    // send or receive messages of the specific type.
    
    protected boolean rxOK = false;
    protected boolean txOK = false;
    protected boolean waitOK = false;
    protected boolean keepAliveOK = false;

    // This string is defined for convenience.  It may be used by other MT
    // engine clients to record the other end's identity.
    private String remoteAddr = "";

    /**
     * Guarded by synchronizing on the list itself.
     */
    private ArrayList listeners;

    protected boolean debug = false;

    // Constructors
    public MT()
    {
        this(null, null);
    }

    public MT(BidirectionalStream stream)
    {
        this(stream, null);
    }

    public MT(IncomingMessageReceiver imr)
    {
        this(null, imr);
    }

    public MT(BidirectionalStream stream, IncomingMessageReceiver imr)
    {
        // With no stream, is and os stay null until setBidirectionalStream() or connect() runs.
        if ( stream != null )
        {
            setBidirectionalStream(stream);
        }
        this.imr = imr;
        this.started = false;
        this.stopped = false;
        this.listeners = new ArrayList();
        // When keepAliveRx > 0, this already registers the rx timer with TransportTimersHandler,
        // before start() runs.
        resetRx();
        resetTx();
    }
    
    public void setBidirectionalStream(BidirectionalStream stream) {
        this.stream = stream;
        try
        {
            this.is = stream.getInputStream();
            this.os = stream.getOutputStream();
        }
        catch (IOException ioe)
        {
            // If getting the streams fails, this is logged only, and is/os keep their earlier
            // values.
            Log.log(this, "Couldn't get Input or Output Stream: " + ioe.getMessage(), 4, 2116);
        }
    }

    // Implement Transport
    
    public void setIncomingMessageReceiver( IncomingMessageReceiver imr )
	{
		this.imr = imr;
	}

    public void receiveOutgoingMessage( Message message )
    {
        if (stopped)
        {
            throw new IllegalStateException("Cannot send outgoing messages while stopped.");
        }
        
        int len = message.getLength();
        
        // The length has to fit the 2-byte length field. Empty or longer messages are dropped
        // after a log entry, with no exception.
        if ( len > 65535 || len < 1 )
        {
            Log.log(this, "Error: length is " + len, 8, 1540);
        }
        else
        {
            
            // In short, version 1 should send the length content length and prepare
            // the content for transmission, while all other versions send
            // the message type, length, and prepare the content for transmission,
            // note the MT_PAYLOAD type.
            byte [] data = null;

            // Example: a 300-byte payload goes out as the 2 length bytes 0x01 0x2C followed by the
            // payload, 302 bytes in all.
            if (this.version == MT.NO_MT_TYPE_VERSION)
            {
                // This differs slightly, because the payload length is included in the data,
                // rather than in a header.
                data = new byte[len+MT1_FIXED];     // payload size + 2 length bytes
                data[0] = (byte) (len >> 8);
                data[1] = (byte) len;
                System.arraycopy( message.getData(), 0, data, MT1_FIXED, len );

            }
            else
            {
                // - The second byte is MT_PAYLOAD type
                // - These message types have a 2-byte length
                // - Followed by the actual data

                data = new byte[len+MT2_FIXED];         // payload size + 4 header bytes
                // Example: a 300-byte payload gets the header 0x00 0x40 0x01 0x2C, 304 bytes in
                // all.
                data[0] = 0;
                data[1] = (byte) MT_PAYLOAD;
                data[2] = (byte) (len >> 8);
                data[3] = (byte) len;
                System.arraycopy(message.getData(), 0, data, MT2_FIXED, len);
            }
            // Sending real data pushes back the tx keep-alive timer, and it records that the last
            // frame was not a keep-alive.
            resetTx();
            this.setLastTxKa(false);    
            sendMT( data );
        }
    }
    
    public void start()
    {
        if ( this.started )    return;
        if ( this.imr == null )
        {
            throw new RuntimeException("The IncomingMessageReceiver must be set before the MT protocol can run.");
        }
        this.started = true;
        imr.start();
        // Name the receiving thread after this object's hashcode
        Thread.currentThread().setName("receive" + this.hashCode());
        myLogInfo = ThreadLogInfo.getThreadLogInfo();
    }

    /**
     * Tells us to listen for exactly one incoming message and
     * propagate it upward to this.imr.
     *
     * Pre-condition: start() has been called
     */
    public void receive( boolean wantMsg ) throws IOException, EOFException
    {
        try
        {
            receivePrivate( wantMsg );
        }
        catch ( IOException e )
        {
            // After stop() the stream is closed on purpose, so the failed read is reported as a
            // normal end of stream.
            if (this.stopped) throw new EOFException();
            this.stopTimerRx();
            this.stopTimerTx();
            
            // Only the message is carried over; the original stack trace is not kept.
            throw new IOException(e.getMessage());
        }
        
        // A write error ends the connection like an end of stream.
        catch (WriteException e) {
            // sendMT() has already closed the stream and notified the listeners.
            throw new EOFException();
        }
    }

    public void stop()
    {
        // Set before closing, so the read that fails as a result shows up in receive() as an
        // EOFException.
        this.stopped = true;
        rawStop();
    }
    
    public void addWriteErrorListener(TransportWriteErrorListener l) {
        synchronized (this.listeners) {
            this.listeners.add(l);
        }
    }
    
    public void removeWriteErrorListener(TransportWriteErrorListener l) {
        synchronized (this.listeners) {
            this.listeners.remove(l);
        }
    }
    
    private Iterator getListenersIterator() {
        // Iterating over a copy lets a listener add or remove listeners while being notified.
        synchronized (this.listeners) {
            return new ArrayList(this.listeners).iterator();
        }
    }
    
    private void notifyWriteError(IOException ioe) {  
        for (Iterator i = getListenersIterator(); i.hasNext();) {
            ((TransportWriteErrorListener) i.next()).writeError(ioe);  
        }
    }
    
    // For ex, if the connection is lost, call this, NOT stop, to clean up threads.
    private void rawStop()
    {
        // This does not set stopped. Sends are still accepted afterwards, and a pending receive()
        // gets an IOException rather than an EOF.
        stopTimerRx();
        stopTimerTx();
        
        try
        {
            stream.close();
        }
        catch ( IOException e )
        {
            Log.log(this, "IOException closing stream: " + e.getMessage(), 4, 2564);
        }
    }
    public void apply( ReceiverVisitor v )
    {
        v.visit(this.imr);
    }

    public String toString()
    {
        return MT.NAME;
    }
    
    // Abstract method for receive
    protected abstract void receivePrivate( boolean wantMsg ) throws IOException;

    // Private methods

    private void sendKeepAlive()
    {
        try
        {
            sendMT2message(MT.MT_KEEP_ALIVE, MT.MT_KEEP_ALIVE_LN, 0);
        }
        catch (WriteException e) {
            // sendMT() has already stopped this transport and notified
            // the write error listeners.
        }
    } // sendKeepAlive()
    
    /**
     * Used for control frames only. It marks whether the frame is a keep-alive and resets the tx
     * timer before writing.
     */
    protected void sendMT2message(int msgtype, int msglen, int value)
    {
        if (msgtype == MT_PAYLOAD)
            throw new IllegalArgumentException("sendMT2Message() cannot be used for MT_PAYLOAD messages.");
        
        byte[] msg = new byte[MT2_FIXED+msglen];
        ByteUtil.setMultiByte(msg, 0, (MT2_FIXED/2), msgtype);
        ByteUtil.setMultiByte(msg, (MT2_FIXED/2), (MT2_FIXED/2), msglen);

        if (msglen > 0)
            ByteUtil.setMultiByte(msg, MT2_FIXED, msglen, value);

        this.setLastTxKa(msgtype == MT.MT_KEEP_ALIVE);
        this.resetTx();
        sendMT(msg);
    }
    
    /**
     * Synchronized so keep-alives written by the timer side cannot interleave with payload frames.
     * A failed write closes the transport, notifies the listeners and throws the unchecked
     * WriteException.
     */
    protected synchronized void sendMT(byte[] message)
    {
        try
        {
            os.write(message);
        }
        catch (IOException e)
        {
            Log.log(this, "IOException writing to stream: " +
                ThrowableUtil.getStackTrace(e), 4, 2564);
            rawStop();
            // Let the write error listeners know that this connection
            // is no longer usable.
            notifyWriteError(e);
            throw new WriteException(e);
        }        
    }
    
    /**
     * Opens a socket connection to the MT client port of the
     * given address.
     * @param connectionProperties connection properties holding the
     * address to connect to.
     * @exception something bad happened on connection.
     */
    public void connect(ConnectionProperties connectionProperties)
        throws Exception {
        InetAddress addr = connectionProperties.getInetAddress();
        if(addr == null)
            throw new RuntimeException("No internet address specified for connection.");
        // Always uses CLIENT_PORT; only the address is taken from the properties.
        Socket socket = new Socket(addr, MT.CLIENT_PORT);
        this.setBidirectionalStream(new SocketStream(socket));
    }

    /**
     * Returns the InetAddress of the remote device connected to this MT
     * object.  Will return null for MT connections that are not IP based 
     * (serial for instance).
     */
    public InetAddress getPeerIPAddress() {
        InetAddress result = null;
        if (this.stream instanceof SocketStream) {
            SocketStream ss = (SocketStream) stream;   
            result = translateIfLocalHost(ss.getSocket().getInetAddress());
        }
        return result;
    }
    
    private InetAddress translateIfLocalHost(InetAddress address) {
        InetAddress result = address;
        if (address != null) {
            byte[] rawaddr = address.getAddress();
            if (127 == rawaddr[0] && 0 == rawaddr[1] && 0 == rawaddr[2] && 1 == rawaddr[3]) {
                try {
                    result = InetAddress.getLocalHost();
                } catch (UnknownHostException uhe) {
                    result = null;
                }
            }
        }
        return result;
    }    
        

    // Implement TimedConnection

    /**
     * wakeupTx is called when a timed TX transport fires.
     * We may wish to send a keep alive packet down the stream.
     */
    public void wakeupTx()
    {
        // Called from the timer side, so a keep-alive is not sent after stop().
        if (!stopped)
            sendKeepAlive();
    }

    /**
     * wakeupRx is called when we have not receive any messages
     * (keep-alive packets or not) in a while and RX expires.
     */
    public void wakeupRx()
    {
        Log.log(this, "MT connection terminated due to lack of keep-alives.", 2,
            2564, myLogInfo);
        // Closes the stream without setting stopped, so receive() reports an IOException.
        rawStop();
    }

    /** @return - Returns the time (in ms since 1/1/70) that keepAliveRx will
     * be violated.  Note that if keepAliveRx is set to
     * zero and there is no keep-alive functionality, expiresRx will NOT be reset.
     */
    public long getExpiresRx()    {    return this.expiresRx;  }
    
    /** @return - Returns the time (in ms since 1/1/70) that keepAliveTx will
     * be violated.  Note that if keepAliveTx is set to
     * zero and there is no keep-alive functionality, expiresTx will NOT be reset.
     */
    public long getExpiresTx()    {    return this.expiresTx;  }

    ///////////////////////////////////////////////////////////
    // Timer Support Methods                                 //
    ///////////////////////////////////////////////////////////

    // Sets expiresRx to the time at which the next keep-alive rx is violated
    // by this transport (keepAliveRx * keepAliveWait seconds from now).
    protected void resetRx()
    {
        Date now = new Date();
        this.setLastRxTime(now);
        if ( this.keepAliveRx > 0 )
        {
            // Example: keepAliveRx 300 s and keepAliveWait 3 give an expiry 900000 ms from now.
            this.expiresRx = now.getTime() + (this.keepAliveRx * this.keepAliveWait * 1000);
            TransportTimersHandler.getInstance().resetRx(this);
        }
    }
    
    protected void stopTimerRx()
    {
        if ( this.keepAliveRx > 0 )
        {
            TransportTimersHandler.getInstance().removeRx(this);
        }
    }

    protected void resetTx()
    {
        Date now = new Date();
        this.setLastTxTime(now);

        if ( this.keepAliveTx > 0 )
        {
            // keepAliveTx is in seconds; 60 gives an expiry 60000 ms from now.
            this.expiresTx = now.getTime() + this.keepAliveTx * 1000;
            TransportTimersHandler.getInstance().resetTx(this);
        }
    }

    protected void stopTimerTx()
    {
        if ( this.keepAliveTx > 0 )
        {
            TransportTimersHandler.getInstance().removeTx(this);
        }
    }

    public int getKeepAliveRx()
    {
        return keepAliveRx;
    }

    public int getKeepAliveTx()
    {
        return keepAliveTx;
    }

    public int getKeepAliveWait()
    {
        return keepAliveWait;
    }

    /**
     * Takes effect at the next resetRx(). stopTimerRx() checks the value current at that time.
     */
    public void setKeepAliveRx(int keepAliveRx)
    {
        this.keepAliveRx = keepAliveRx;
    }

    public void setKeepAliveTx(int keepAliveTx)
    {
        this.keepAliveTx = keepAliveTx;
    }
    
    public void setKeepAliveWait(int keepAliveWait)
    {
        this.keepAliveWait = keepAliveWait;
    }
    
    // main accessor/mutator methods
    
    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public String getRemoteAddr()
    {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr)
    {
        this.remoteAddr = remoteAddr;
    }

    public Date getLastRxTime()
    {
        return lastRxTime;
    }

    public void setLastRxTime(Date lastRxTime)
    {
        this.lastRxTime = lastRxTime;
    }

    public Date getLastTxTime()
    {
        return lastTxTime;
    }

    public void setLastTxTime(Date lastTxTime)
    {
        this.lastTxTime = lastTxTime;
    }

    public boolean isLastRxKa()
    {
        return lastRxKa;
    }

    public void setLastRxKa(boolean lastRxKa)
    {
        this.lastRxKa = lastRxKa;
    }

    public boolean isLastTxKa()
    {
        return lastTxKa;
    }

    public void setLastTxKa(boolean lastTxKa)
    {
        this.lastTxKa = lastTxKa;
    }
}
