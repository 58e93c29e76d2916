package net.syralia.edp.server;

import net.syralia.edp.common.SecuritySchemeSettings;
import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.BlockingQueue;
import net.syralia.util.log.Log;

/** 
 * Implements the Facility interface to enable asynchronous
 * message passing to and from the interface to which it is attached.
 */
public class MessagePassing
	implements IncomingMessageEnd, Facility
{
	private OutgoingMessageReceiver omr;
	private boolean started;
	private DeviceMessageListener messageListener;
	private DeviceIdentifier deviceID;
	
	private BlockingQueue queue = new BlockingQueue();

	/** 
	 * Create a message passing facility.
	 */
	public MessagePassing() {
		this(null);
	}

	/** Create a message passing facility with the specified omr. */
	public MessagePassing(OutgoingMessageReceiver omr) {
		this.omr = omr;
		started = false;
		// null installs a no-op listener, so notifyMessageListener needs no null check.
		setMessageListener(null);
	}

	/** Tell whether this constraint is met. */
	public boolean satisfied() {
		return true;
	}
	
	public DeviceMessageListener getMessageListener() {
		return messageListener;
	}

	/** Set the device ID. */
	public void setDeviceID(DeviceIdentifier deviceID) {
		this.deviceID = deviceID;
		
	}

	/** Get the device ID. */
	public DeviceIdentifier getDeviceID() {
		return deviceID;
	}

	/** Set the listener that's informed of incoming messages. */
	public void setMessageListener(DeviceMessageListener messageListener) {
		if (messageListener != null) {
			this.messageListener = messageListener;
		} else {
			this.messageListener = new DeviceMessageListener() {
				/** Default listener that ignores incoming messages. */
				public void messageReceived(MessagePassing m) {
					// intentional no-op
				}
			};
		}
	}

	private void notifyMessageListener() {
		messageListener.messageReceived(this);
	}

	/** 
	 * Receive a message from the interface that's
	 * meant to be delivered to the application.
	 */
	synchronized public void receiveIncomingMessage(Message m) {
		// The message is queued before the listener hears of it, so a listener that reads it at
		// once finds it there.
		queue.put(m);
		notifyMessageListener();
	}

	/** 
	 * Set the object that gets messages from this object
	 * and delivers them to the interface.
	 */
	public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
		this.omr = omr;
	}

	/** Read a message from the interface. */
	public byte[] read() {
		// Returns only the payload of the next message, blocking like readMessage.
		Message m = readMessage();
		return m == null ? null : m.getData();
	}

	/** Read a message from the interface; null if the read was interrupted. */
	public Message readMessage() {

		Message m = null;
		
		try {
			// An interrupt ends the read, and is kept for the caller.
			m = (Message)queue.get(Long.MAX_VALUE);
		} catch (InterruptedException e) {
			Log.log(this, e.toString());
			Thread.currentThread().interrupt();
			return null;
		}

		return m;
	}

	/** Send a message to the interface. */
	synchronized public void write(byte[] data) {
		MessageImpl omi = new MessageImpl(data);
		omr.receiveOutgoingMessage(omi);
	}

	/**
	 * Write a message with a specified secure message passing scheme 
	 * to the server
	 */
	public void write(byte[] data, SecuritySchemeSettings schemeSettings) {
		MessageImpl omi = new MessageImpl(data);
		// The scheme byte and the enforcement flag travel as the "secure" and "appEnforced"
		// message parameters.
		byte mpScheme = schemeSettings.getMessagePassingScheme();
		omi.setParameter("secure", new Byte(mpScheme) );
		boolean appEnforced = schemeSettings.isApplicationEnforcedMessagePassingSecurity();
		omi.setParameter("appEnforced", new Boolean(appEnforced) );
		omr.receiveOutgoingMessage(omi);		
	}

	/** Start the object that delivers messages to the server. */
	public void start() {
		if (started) {
			return;
		}
		if (omr == null) {
			throw new RuntimeException("The OutgoingMessageReceiver must be set before MessagePassing can be started.");
		}
		started = true;
		omr.start();
	}

	/** Nothing to stop. */
	public void stop() {}

	/** Apply the given visitor to the contained omr. */
	public void apply(ReceiverVisitor rv) {
		rv.visit(omr);
	}
	
	public boolean isMPschema() {
		return true;
	}
}
