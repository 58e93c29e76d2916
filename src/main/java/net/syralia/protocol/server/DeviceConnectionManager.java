package net.syralia.protocol.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.PropertiesManager;
import net.syralia.util.log.Log;

public class DeviceConnectionManager
{
	/**
	 * flag whether debug messages shall be logged
	 */
	private boolean debugEnabled = "true".equals(PropertiesManager.getInstance().getProperty("server.debug.messages"));

	/**
	 * if true, all connections are additionally shut down when the manager is stopped
	 */
	private static final String APPLY_SHUTDOWN_STRATEGY = "server.apply.shutdown.strategy";
	/**
	*	Property which defines the logging mode of the DeviceConnectionManager. <br>.
	*	Permitted values are: <br>
	*	verbose <br>
	*	standard (default) <br>
	*	<br>
	*	see <code>VerboseLogStrategy</code> and <code>StdLogStrategy</code> for further explanation <br>
	*/
	private static final String CONNECTION_LOGMODE_PROP = "server.connection.logmode";
	/**
	*	Standard logging (default). See <code>StdLogStrategy</code>
	*/
	private static final String CONNECTION_LOGMODE_PROP_STANDARD = "standard";
	/**
	*	Verbose logging. See <code>VerboseLogStrategy</code>
	*/
	private static final String CONNECTION_LOGMODE_PROP_VERBOSE = "verbose";
	/**
	*	Default value for logging. See <code>CONNECTION_LOGMODE_PROP_STANDARD</code> = standard
	*/
	private static final String CONNECTION_LOGMODE_PROP_DEFAULT = CONNECTION_LOGMODE_PROP_STANDARD;

	private static final int NOTIFY_NOT_DONE = 0;
	private static final int NOTIFY_IN_PROGRESS = 1;
	/**
	 * Default maximum wait in seconds for a pending connection-lost notification
	 */
	private static final int NOTIFY_WAIT_DEF=10;
	/**
	 * Read once when the class loads. The value is in seconds, and removeConnection enforces the
	 * timeout only when it is above 0.
	 */
	private static final int maxWaitNotification = PropertiesManager.getInstance().getNumericProperty("server.max.wait.notification", NOTIFY_WAIT_DEF);

	/**
	*	Singleton implementation. Singleton itself
	*/
	private static DeviceConnectionManager dcm = null;

	/**
	*	List of added connections. Connection-id is key; DeviceConnections are values
	*/
	private Map connections;
	/**
	*	List to check if removal of session was notified and ended or not. Connection-id is key; <code>NOTIFY_NOT_DONE</code> or <code>NOTIFY_IN_PROGRESS</code> are values
	*/
	private Map notifyConnections;
	/**
	* 	List of connection listeners (<code>DeviceConnectionListener</code> s)
	*/
	private ArrayList listeners;

	/**
	* Strategy class to log according to the use case
	*/
	private LogStrategy log;

	/**
	*	Flag to indicate if new connections should be accepted
	*/
	private boolean acceptingConnections;

	private DeviceConnectionListener lastConnectionLostListener=null;


	/**
	 * Private Constructor to create a singleton
	 *
	 */
	private DeviceConnectionManager() {
		// The log mode is fixed when the singleton is built. Changing the property later takes
		// effect only after stop and a new getInstance.
		updateLogStrategy();
		connections = new HashMap();
		notifyConnections = new HashMap();
		listeners = new ArrayList();
		acceptingConnections = true;
	}


	/**
	*	Return an already existing singleton <code>DeviceConnectionManager</code> or creates one if necessary
	*	@return DeviceConnectionManager reference
	*/
	public static synchronized DeviceConnectionManager getInstance()
	{
		if (dcm == null) dcm =  new DeviceConnectionManager();
		return dcm;
	}


	/**
	 * shuts down all connections
	 */
	private void shutdownConnections() {
		Iterator it = this.getDeviceIDs();
		while (it.hasNext()) {
			DeviceConnection dc = this.getDeviceConnection((DeviceIdentifier)it.next());
			// A device that answered the disconnect may already be gone.
			if (dc != null) dc.shutdownConnection();
		}
	}

	/**
	*	Tears down and closes all Connections.
	*/
	public void stop() {
		//trigger disconnection of all networks connections
		Iterator it = this.getDeviceIDs();
		// getDeviceIDs returns a copy, so connections removed during disconnect do not break this
		// iteration.
		while (it.hasNext()) {
			DeviceConnection dc = this.getDeviceConnection((DeviceIdentifier)it.next());
			// A connection that dropped on its own since the copy is already gone.
			if (dc != null) dc.disconnect();
		}

		// This flag is read from the system properties, not from PropertiesManager.
		if ("true".equals(System.getProperty(APPLY_SHUTDOWN_STRATEGY))) {
			shutdownConnections();
		}

		// The connections leave this manager now, so its listeners hear of each loss; their own
		// removal comes later and would reach the next manager instead.
		it = this.getDeviceIDs();
		while (it.hasNext()) {
			removeDeviceConnection((DeviceIdentifier)it.next());
		}

		// Clearing the singleton makes the next getInstance build a new manager with empty maps,
		// accepting connections again.
		dcm = null;
	}

	/**
	 *	Returns requested <code>DeviceConnection</code> if it was added to the List.
	 *	Otherwise, <code>null</code> will be returned
	 *
	 * 	@param id Connection-id
	 * 	@return requested DeviceConnection
	 */
	public DeviceConnection getDeviceConnection(DeviceIdentifier id) {
		DeviceConnection connection = null;
		synchronized ( connections ) {
			connection = (DeviceConnection)connections.get(id);
		}
		return connection;
	}


	/**
	*	Adds a <code>DeviceConnection</code> to the manager, replacing a stale connection with the same id
	*	@param id Connection-id
	*	@param conn DeviceConnection
	*/
	public void addDeviceConnection(DeviceIdentifier id, DeviceConnection conn) {
		// acceptingConnections is read without a lock. Rejected connections are disconnected and
		// never stored.
		if (acceptingConnections) {
			log.onAddingDeviceConnection(conn);
			synchronized(connections) {
				// check for stale Connections
				if (connections.containsKey(id)) {
					DeviceConnection stale = (DeviceConnection)connections.get(id);
					log.onRemovingStaleConnection(id);
					// The stale connection stays in the map after its transport is closed. The
					// loop below waits, releasing the lock, until removeConnection takes the id
					// out and calls notifyAll.
					stale.closeTransport();
					while (connections.containsKey(id)) {
						try {
							connections.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				connections.put(id, conn);
			}
			synchronized (notifyConnections) {
				// The notify state is reset after the new connection is stored, so its later
				// removal will notify listeners once. Without an entry, removeConnection removes
				// the connection silently.
				notifyConnections.put(id, new Integer(NOTIFY_NOT_DONE));
			}
			// Listeners are told of the new connection outside both locks.
			notifyNewConnection(id);
		} else {//!acceptingConnections
			debug("New connections are not being accepted.");
			conn.disconnect();
		}
	}



	/**
	 * removes a notificationListerner
	 * @param dcl
	 */
	public void removeConnectionListener(DeviceConnectionListener dcl) {
		// Remove the listener
		synchronized(listeners) {
			listeners.remove(dcl);
		}

	}

	/**
	 * Removes the connection for id and makes sure listeners hear of its loss at most once. The
	 * first caller to find NOTIFY_NOT_DONE claims the notification. Later callers wait until it
	 * finishes, or take over once maxWaitNotification seconds have passed. Returns null when no
	 * connection was stored or another thread finished the removal.
	 */
	private Object removeConnection(DeviceIdentifier id){
		Object retVal = null;
		boolean notifyListeners = false;
		Integer curstate = null;
		long starttime = 0;
		// The loop ends only when curstate is null. That happens when the id has no notify entry,
		// when this thread has claimed the notification, or when it has taken over after a
		// timeout.
		do {
			synchronized (notifyConnections) {
				curstate = (Integer)notifyConnections.get(id);
				// The entry left IN_PROGRESS while this thread waited: another thread finished the
				// removal, and a connection stored since under this id is not this caller's.
				if (starttime != 0 && (curstate == null || curstate.intValue() != NOTIFY_IN_PROGRESS)) return retVal;
				if (curstate != null) {
					switch(curstate.intValue()) {
						case (NOTIFY_NOT_DONE):
							// Marking IN_PROGRESS inside the lock means only this thread calls the
							// listeners. Concurrent callers fall into the waiting branch.
							notifyConnections.put(id, new Integer(NOTIFY_IN_PROGRESS));
							notifyListeners = true;
							curstate = null;
						break;
						case (NOTIFY_IN_PROGRESS):
							try {
								// starttime is set on the first wait only, so the timeout counts
								// from when this thread began waiting, not from each wakeup.
								if (starttime == 0) starttime = (new Date()).getTime();
								// The wait releases the lock and lasts 100 ms past the timeout.
								// With the default of 10 seconds it waits 10100 ms. If
								// maxWaitNotification is 0, each wait is 100 ms, and the thread
								// polls until the state changes.
								notifyConnections.wait(maxWaitNotification*1000+100);
								if (maxWaitNotification > 0) {
									long curtime = (new Date()).getTime();

									if (curtime >= starttime+maxWaitNotification*1000) {
										curstate = (Integer)notifyConnections.get(id);
										// When the entry is still IN_PROGRESS after the timeout,
										// this thread drops it and wakes the other waiters. It
										// then removes the connection itself without notifying
										// listeners (notifyListeners stays false).
										if ((curstate != null) && (curstate.intValue() == NOTIFY_IN_PROGRESS)) {
											notifyConnections.remove(id);
											notifyConnections.notifyAll();
											notifyListeners = false;
											curstate = null;
										} else {
											// Another thread completed the notification and has
											// removed, or will remove, the connection, so nothing
											// is left to do here.
											return retVal;
										}
									}
								}
							} catch (InterruptedException e) {
							}
						break;
					}
				}
			}
		} while (curstate != null);
		if (notifyListeners) {
			notifyConnectionLost(id);
			synchronized (notifyConnections) {
				curstate = (Integer)notifyConnections.get(id);
				// A waiter may have timed out during the callbacks and removed the entry. That
				// thread then owns the map removal, so this one stops.
				if ((curstate == null) || (curstate.intValue() != NOTIFY_IN_PROGRESS)) {
					return retVal;
				}
			}
			// The last connection-lost listener is always called after all registered listeners,
			// and only by the thread that claimed the notification.
			if (lastConnectionLostListener !=null) {
				lastConnectionLostListener.lostConnection(id);
			}
			synchronized (notifyConnections) {
				curstate = (Integer)notifyConnections.get(id);
				if ((curstate != null) && (curstate.intValue() == NOTIFY_IN_PROGRESS)) {
					notifyConnections.remove(id);
					notifyConnections.notifyAll();
				} else {
					return retVal;
				}
			}
		}
		synchronized(connections) {
			retVal = connections.remove(id);
			// Wakes addDeviceConnection, which may be waiting for a stale connection with this id
			// to leave the map.
			connections.notifyAll();
		}

		return retVal;
	}

	public void setLastConnectionLostListener(DeviceConnectionListener dcl) {
		lastConnectionLostListener=dcl;
	}


	public boolean hasConnections() {
		return connections.size() > 0;
	}



	/**
	*	Removes <code>DeviceConnection</code> from List and notifies any registered <code>DeviceConnectionListener</code>s
	*/
	public void removeDeviceConnection(DeviceIdentifier deviceID) {
		// A null result means nothing was removed by this call, so nothing is logged.
		Object o = removeConnection(deviceID);
		if(o != null) {
			DeviceConnection dc = (DeviceConnection)o;
			log.onRemovedDeviceConnection(dc);
		}
	}



	/**
	*	stops accepting new connections.
	*/
	public void stopAcceptingConnections() {
		acceptingConnections = false;
		log.onStopAcceptingConnections();
	}


	/**
	*	Starts accepting connections.
	*/
	public void startAcceptingConnections() {
		acceptingConnections = true;
		log.onStartAcceptingConnections();
	}

	/**
	*	Signals all <code>DeviceConnectionListener</code> that a connection was lost
	*	@param deviceID DeviceID
	*/
	private void notifyConnectionLost(DeviceIdentifier deviceID){
		log.onNotifyingConnectionLost(deviceID);
		Iterator iter = getListenersIterator();
		while(iter.hasNext()){
			log.onNotifiedConnectionLost(deviceID);
			((DeviceConnectionListener)iter.next()).lostConnection(deviceID);
		}
	}

	/**
	*	Signals all <code>DeviceConnectionListener</code> that there is a new connection
	*	@param deviceID DeviceID
	*/
	private void notifyNewConnection(DeviceIdentifier deviceID){
		log.onNotifyingNewConnection(deviceID);
		Iterator iter = getListenersIterator();
		while(iter.hasNext()){
			log.onNotifiedNewConnection(deviceID);
			((DeviceConnectionListener)iter.next()).newConnection(deviceID);
		}
	}

	/**
	 * returns an iterator over a copy of the connection listeners list
	 *
	 * @return iterator over connection listeners
	 */
	private Iterator getListenersIterator() {
		// Listeners are notified from a copy, so a listener may add or remove listeners during a
		// callback without breaking the iteration.
		ArrayList list;
		synchronized (listeners) {
			list = new ArrayList(listeners);
		}
		return list.iterator();
	}

	/**
	*	Adds a <code>DeviceConnectionListener</code> for device-connection handling
	*
	* 	@param dcl new DeviceConnectionListener
	*/
	public void addConnectionListener(DeviceConnectionListener dcl){
		log.onAddingConnectionListener(dcl);
		synchronized (listeners) {
			listeners.add(dcl);
		}
	}

	/**
	*	Returns all active connections as an iterator
	*	@return Iterator on Connection-IDs
	*/
	public Iterator getDeviceIDs(){
		Set set;
		// A copy of the keys lets callers iterate while connections are added or removed.
		synchronized (connections) {
			set = new HashSet(connections.keySet());
		}
		return set.iterator();
	}


	/**
	 * returns number of current connections
	 *
	 * @return number of current connections
	 */
	public int getNumberOfConnections() {
		return connections.size();
	}

	/**
	*	Sends a debug message to the logging-system
	@param msg Message
	*/
	private void debug(String msg){
		if(debugEnabled){
			Log.log(this, msg, 1, 8196);
		}
	}
	//**************************************************************************
	//
	//	Logging
	//
	//**************************************************************************

	private void updateLogStrategy()
	{
		log = createLogStrategy();
	}

	private LogStrategy createLogStrategy()
	{
		String mode = System.getProperty(CONNECTION_LOGMODE_PROP, CONNECTION_LOGMODE_PROP_DEFAULT);
		LogStrategy strategy = null;
		// The mode is matched case-insensitively. Any value other than verbose gives standard
		// logging.
		if(mode.compareToIgnoreCase(CONNECTION_LOGMODE_PROP_VERBOSE) == 0){
			// Only onBeginListening is passed on to the wrapped standard strategy. Every other
			// verbose event logs directly.
			strategy = new VerboseLogStrategy(new StdLogStrategy());
		}else{
			strategy = new StdLogStrategy();
		}
		return strategy;
	}

	/**
	*	A strategy interface for logging events
	*/
	private interface LogStrategy{

		/**
		*	Notify that this class has started listening for new connections
		*	@param onPort the port in question
		*/
		void onBeginListening(String onPort);

		/**
		*	Notify that a DeviceConnection is being added.
		*	@param conn the connection being added.
		*/
		void onAddingDeviceConnection(DeviceConnection conn);

		/**
		*	Notify that the connection wasn't removed as it wasn't added.
		*	@param deviceID the ID of the connection to remove.
		*/
		void onRemovingNullDeviceConnection(DeviceIdentifier deviceID);

		/**
		*	Notify that the given device connection has been removed.
		* 	@param conn the connection removed.
		*/
		void onRemovedDeviceConnection(DeviceConnection conn);

		/**
		*	Notify that a stale connection has been removed.
		* 	@param deviceID the ID of the stale connection removed.
		*/
		void onRemovingStaleConnection(DeviceIdentifier deviceID);

		/**
		*	Notify that the manager is notifying of a connection lost.
		* 	@param deviceID the ID of the connection lost.
		*/
		void onNotifyingConnectionLost(DeviceIdentifier deviceID);

		/**
		*	Notify that the manager notified of a connection lost.
		* 	@param deviceID the ID of the connection lost.
		*/
		void onNotifiedConnectionLost(DeviceIdentifier deviceID);

		/**
		*	Notify that the manager is notifying of a new connection.
		* 	@param deviceID the ID of the new connection.
		*/
		void onNotifyingNewConnection(DeviceIdentifier deviceID);

		/**
		*	Notify that the manager notified of a new connection.
		* 	@param deviceID the ID of the new connection.
		*/
		void onNotifiedNewConnection(DeviceIdentifier deviceID);

		/**
		*	Notify that a new connection listener is being added.
		*	@param dcl the listener.
		*/
		void onAddingConnectionListener(DeviceConnectionListener dcl);

		/**
		*	Notify that the manager is no longer accepting new connections.
		*/
		void onStopAcceptingConnections();

		/**
		*	Notify that the manager is starting to accept new connections.
		*/
		void onStartAcceptingConnections();

	}


	/**
	*	Standard Logging
	*/
	private class StdLogStrategy implements LogStrategy{

		/**
		*	Notify that this class has started listening for new connections
		*
		*   @param port the port in question
		*/
		public void onBeginListening(String port) {
			Log.log(this, "Listening for connections: " + port + ".", 2, 65);
		}

		public void onAddingDeviceConnection(DeviceConnection conn) {}

		public void onRemovingNullDeviceConnection(DeviceIdentifier deviceID) {}


		public void onRemovedDeviceConnection(DeviceConnection conn) {}

		public void onRemovingStaleConnection(DeviceIdentifier deviceID) {}

		public void onNotifyingConnectionLost(DeviceIdentifier deviceID){}

		public void onNotifiedConnectionLost(DeviceIdentifier deviceID){}

		public void onNotifyingNewConnection(DeviceIdentifier deviceID){}

		public void onNotifiedNewConnection(DeviceIdentifier deviceID){}

		public void onAddingConnectionListener(DeviceConnectionListener dcl){}

		/**
		*	Notify that the manager is no longer accepting new connections.
		*/
		public void onStopAcceptingConnections(){
			Log.log(this, "Stopped listening for connections.", 8, 8192);
		}

		/**
		*	Notify that the manager is starting to accept new connections.
		*/
		public void onStartAcceptingConnections(){
			Log.log(this, "Started listening for connections.", 8, 8192);
		}
	}


	/**
	*	Verbose Logging
	*/
	private class VerboseLogStrategy implements LogStrategy{

		private LogStrategy next;

		/**
		*	Constructs a VerboseLogStrategy, does logging and passes events on
		*
		*  @param fallback fallback logger which gets event passed over
		*/
		public VerboseLogStrategy(LogStrategy fallback){
			next = fallback;
		}

		/**
		*	Notify that this class has started listening for new connections
		*
		*   @param port the port in question
		*/
		public void onBeginListening(String port){
			next.onBeginListening(port);
		}


		public void onAddingDeviceConnection(DeviceConnection conn) {
			Log.log(this, "Connection with id " + conn.getDeviceID() + " added to DeviceConnectionManager.", 2, 513);

		}

		public void onRemovingNullDeviceConnection(DeviceIdentifier deviceID){
			Log.log(this, "Cannot remove non-existent connection for device id " + deviceID + " from DeviceConnectionManager.", 4, 1537);
		}


		public void onRemovedDeviceConnection(DeviceConnection conn) {
			Log.log(this, "Connection with id " + conn.getDeviceID() + " removed from DeviceConnectionManager.", 2, 513);
		}

		public void onRemovingStaleConnection(DeviceIdentifier deviceID) {
			Log.log(this, "Stale Connection with id " + deviceID + " removed from DeviceConnectionManager.", 2, 513);
		}

		public void onNotifyingConnectionLost(DeviceIdentifier deviceID) {
			Log.log(this, "Notifying DeviceConnectionManager listeners: Connection lost for device " + deviceID + ".", 2, 513);
		}

		public void onNotifiedConnectionLost(DeviceIdentifier deviceID) {
			Log.log(this, "Notified DeviceConnectionManager listeners: Connection lost for device " + deviceID + ".", 2, 513);
		}

		public void onNotifyingNewConnection(DeviceIdentifier deviceID) {
			Log.log(this, "Notifying DeviceConnectionManager listeners:New connection for device " + deviceID + ".", 2, 513);
		}

		public void onNotifiedNewConnection(DeviceIdentifier deviceID) {
			Log.log(this, "Notified DeviceConnectionManager listeners:New connection for device " + deviceID + ".", 2, 513);
		}

		public void onAddingConnectionListener(DeviceConnectionListener dcl) {
			Log.log(this, "Adding a DeviceConnectionManager listener: " + dcl, 2, 513);
		}


		/**
		*	Notify that the manager is no longer accepting new connections.
		*/
		public void onStopAcceptingConnections(){
			Log.log(this, "Stopped listening for connections.", 8, 8192);
		}

		/**
		*	Notify that the manager is starting to accept new connections.
		*/
		public void onStartAcceptingConnections(){
			Log.log(this, "Started listening for connections.", 8, 8192);
		}

	}
}
