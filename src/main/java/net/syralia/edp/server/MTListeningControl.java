package net.syralia.edp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import net.syralia.edp.common.CountersManager;
import net.syralia.edp.common.MT;
import net.syralia.protocol.common.ListeningControl;
import net.syralia.util.BlockingQueue;
import net.syralia.util.PropertiesManager;
import net.syralia.util.PropertyConstants;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;
import net.syralia.util.log.ThreadLogInfo;
import net.syralia.util.net.IPAddress;
import net.syralia.util.net.SocketServer;
import net.syralia.util.net.SocketStream;

/** 
 * Implements the ListeningControl interface 
 * and manages listening on a socket. 
 * Delegates the creation of a DeviceProtocol for each incoming MT connection.
 */
public class MTListeningControl
	implements ListeningControl, PropertyConstants
{
	private static MTListeningControl instance = null;

	private volatile SocketServer	socketServer;
	
	private byte[] versionOverload 		= null;		
	
	private byte[] overloadMsg			= null;
	private byte[] overloadMsg2			= null;
	
	private CountersManager cm = CountersManager.getInstance();

	private boolean usingMT;
	private int port;
	private BlockingQueue socketsQueue = null;
	private static final int MAX_REJECTED_SOCKETS = 50;
	private volatile Thread socketsThread = null;
	private static final String OVERLOAD_MSGS = "OverloadMsgs";
	/** Milliseconds a rejected socket is given to send its start request. */
	private static final int REJECTION_WAIT = 2000;

	private InetAddress bindIPA		= null;

	public static synchronized MTListeningControl getInstance() {
		if (instance == null) {
			instance = new MTListeningControl();
		}
		return instance;
	}

	private MTListeningControl() {

        String mtValue = PropertiesManager.getInstance().getProperty("devproto.mt.enabled");
        if (mtValue != null) {
    		// When the property is set, only "true" in any case enables MT; any other value
    		// disables it.
    		usingMT = "true".equalsIgnoreCase(mtValue);
        } else {
        	//	Default is always true if we get here
        	usingMT = true;
        }

		try {
			// The default passed here and the catch both give MT.SERVER_PORT, for a missing or an
			// unparsable value.
			port = PropertiesManager.getInstance().getNumericProperty("devproto.mt.port", MT.SERVER_PORT);
		} catch (NumberFormatException nfe) {
			port = MT.SERVER_PORT;
		}
		
		//	get the IP address for binding if one is set - otherwise bindIPA is null
        String ipaddr = PropertiesManager.getInstance().getProperty("devproto.mt.bindIPaddr");
        
        if (ipaddr != null && ipaddr.length() > 0) {
        	try {
        		// An unresolvable address leaves bindIPA null, the same as when no address is
        		// configured.
        		bindIPA = InetAddress.getByName(ipaddr);
        	} catch (UnknownHostException uhe) {
        		//	do nothing
        	}
        }	
        
		socketsQueue = new BlockingQueue();
	}

	/** Tell whether this server is enabled. */
	public boolean enabled() {
		return usingMT;
	}

	public int getPort() {
		return port;
	}

	/** Stop listening on the network. */
	public void stop() {
		if (socketServer != null) {
			socketServer.stop();
			socketServer = null;

			if (socketsThread != null) {
				socketsThread.interrupt();
				socketsThread = null;
			}
		}
	}

	/** Start listening on the network. */
	public void start() {
		// Calling start while already listening, or while MT is disabled, does nothing.
		if (socketServer != null || !enabled()) {
			return;
		}
		try {
			socketServer = new SocketServer(port, bindIPA, new SocketServer.Handler()
			{
				public void handle(Socket socket) {
					handleNewSocket(socket);
				}
			});
			
			Log.log(this, toString(), 
						2, 68);
		} catch (IOException ex) {
			throw new RuntimeException("Failure to connect to MT port: "+
			ex.getMessage());
		}

		versionOverload = new byte[1];
		ByteUtil.setMultiByte(versionOverload, 0, versionOverload.length, 
			2);

       	// overloadMsg is a 2-byte big-endian length followed by the payload; a one-byte payload
       	// gives 3 bytes: 0x00, 0x01, then the payload byte.
       	overloadMsg = new byte[2 + versionOverload.length];

		overloadMsg[0] = (byte)(versionOverload.length >> 8); //send the size - 2 bytes
		overloadMsg[1] = (byte)versionOverload.length;
		System.arraycopy(versionOverload, 0, 
				overloadMsg, 2, versionOverload.length);

		byte[] ackOverload = new byte[MT.MT2_FIXED];
		ByteUtil.setMultiByte(ackOverload, 0, 2, MT.MT_OVERLOAD);
		ByteUtil.setMultiByte(ackOverload, 2, 2, MT.MT_OVERLOAD_LN);		
		overloadMsg2 = ackOverload;
		
		// Rejected sockets are answered on their own thread, so the accept handler never blocks on
		// their I/O.
		socketsThread = new Thread(new Runnable() {
			public void run() {
				handleRejections();
			}
		}, OVERLOAD_MSGS);
		
		socketsThread.start();		
	}
	
	/** Describes this server. */
	public String toString() {
		return "Listening for MT connections on TCP port "+port+
			(bindIPA == null ? "" : " bind to IP address "+
			bindIPA.getHostAddress())+".";
	}
	
    /**
     * Respond to a connection from a socket. 
     */
    private void handleNewSocket(Socket socket) {
		if (! cm.acceptNewConnection()) {
			// At most 50 rejected sockets wait for an overload reply; beyond that they are closed
			// with no reply.
			if (socketsQueue.size() < MAX_REJECTED_SOCKETS) {
				socketsQueue.put(socket);
			} else {
				try {
					socket.close();
				} catch (IOException ioe) {}
			}
			Log.log(this, "Rejected a new MT connection.", 
					2, 68);
			return;
		}
		Log.log(this, "Handling a new MT connection.", 
				2, 68);
		MT mt = new MTserver(new SocketStream (socket));
		byte[] address = socket.getInetAddress().getAddress();
		mt.setRemoteAddr (new IPAddress(address).toString());
        final DeviceProtocol dp = DeviceProtocolFactory.create(mt);
        // The device is counted before its thread starts, so the next accept sees it. The count
        // is undone in finally even if dp.run throws; transportClosed runs only after a normal
        // return.
        cm.addDeviceMT();
        Thread t = new Thread(	new Runnable() {
										public void run() {
	    									ThreadLogInfo.setThreadLogInfo();
	    									try {
	    										dp.run();
	    									} finally {
	    										cm.delDeviceMT();
	    									}
	    									dp.transportClosed();
	    								}
        							});
        t.setName("receive" + dp);
        t.start();
    }
    
	private void handleRejections() {
		// The loop ends once stop() has cleared socketServer and socketsThread, so a thread from
		// before a restart cannot go on beside the new one; stop's interrupt wakes a blocked get
		// so the check is reached.
		while (socketServer != null && socketsThread == Thread.currentThread()) {	// until socketServer is null
			// pull sockets off the queue
			try {
				final Socket socket = (Socket)socketsQueue.get();
				// read the start request and answer it with an overload message
				try {
					InputStream strm = socket.getInputStream();
					// A socket whose start request has not come within the wait gets no reply; the
					// read times out and the finally closes it.
					socket.setSoTimeout(REJECTION_WAIT);
					
					byte[] type = new byte[2];
					byte[] size = new byte[4];														
					strm.read(type);
					// Only a request whose 2-byte type is 4 is answered.
					if (ByteUtil.getMultiByte(type,0,2) != 4) {
						continue;
					}

					strm.read(size);

					if (ByteUtil.getMultiByte(size,0,2) != 0) { //start msg size should be = 0
						OutputStream strmop = socket.getOutputStream();
						strmop.write(overloadMsg2);
						strmop.flush();
					} else {
						// ver reads all 4 size bytes, and the first two are 0 here, so it equals
						// the last two; below 272 no reply is sent.
						int ver = ByteUtil.getMultiByte(size, 0, size.length);
						if (ver >= 272) { //V272 and above
							OutputStream ops = socket.getOutputStream();
							ops.write(overloadMsg);
							ops.flush();	
						}
					}
				} catch (IOException ex) {
					// Ignore these IOExceptions. 
					continue;
				} finally {
					try {
						socket.close();
					} catch (IOException ioex) {}
				}		
			} catch (InterruptedException e) {
				// disregard - this only happens when the listener shuts down
			} 
		}
	}
}
