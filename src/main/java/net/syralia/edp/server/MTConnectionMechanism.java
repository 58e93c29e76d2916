/*
 * Starts an MT connection by tagging the connection properties with the MT transport name and a
 * state listener, then handing them to a new EDPConnectionInitiator; any failure comes back as a
 * ConnectionException.
 */
package net.syralia.edp.server;

import net.syralia.protocol.common.ConnectionException;
import net.syralia.protocol.common.ConnectionMechanism;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceIdentifier;

public class MTConnectionMechanism implements ConnectionMechanism {
	public static final boolean DEBUG = false;
	private ConnectionStateListener listener;

	public MTConnectionMechanism() {
		setConnectionStateListener(null);
	}

	public void setConnectionStateListener(ConnectionStateListener listener) {
		this.listener = listener;
		// A null listener is swapped for one that ignores both events, so connectImpl never passes
		// null on.
		if (this.listener == null) {
			this.listener = new ConnectionStateListener() {
				/** Respond that a connection is established. */
				public void connectionComplete(DeviceIdentifier deviceID) {}
				/** Respond that a connection attempt has failed. */
				public void connectionFailed(DeviceIdentifier deviceID) {}
			};
		}
	}

	public void connectImpl(ConnectionProperties prop)
		throws ConnectionException
	{
		prop.setTransportName("MT");
		prop.setProperty(EDPConnectionInitiator.LISTENER_PROP, listener);
		try {
			new EDPConnectionInitiator().connect(prop);
		} catch (Exception e) {
			// Only the exception's text is kept; its stack trace is dropped.
			throw new ConnectionException("MTDeviceConnection throwing exception" + e.toString());
		}
	}
}
