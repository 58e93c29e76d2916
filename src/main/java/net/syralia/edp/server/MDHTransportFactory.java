/*
 * Supplies the MDH connection registered for a device ID, and the shared MDH listening control.
 */
package net.syralia.edp.server;

import net.syralia.protocol.common.ListeningControl;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.protocol.common.TransportFactory;

public class MDHTransportFactory implements TransportFactory {
	private String id;
	
	public void setID(String id) {
		this.id = id;
	}

	public ProtocolTransport getTransport() {
		if (id == null) {
			throw new RuntimeException("Cannot create MDH connection without device ID set");
		}
		
		MDHConnection mdh = MDHConnections.getInstance().getConnection(id);
		// Clearing the ID means each getTransport needs its own setID call first, or it throws.
		id = null; 
		
		return mdh;
	}

	public ListeningControl getListeningControl() {
		return MDHListeningControl.getInstance();
	}
}
