package net.syralia.edp.server;

import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/** 
 * Implements a Facility for communicating with gpio pins 
 * on an external device.
 */
public class PIO
	implements IncomingMessageEnd, Facility
{
	private static final byte OPCODE_READ_PIN_REQUEST		= 0x00;
	private static final byte OPCODE_READ_PIN_RESPONSE		= 0x01;
	private static final byte OPCODE_WRITE_PIN_REQUEST		= 0x02;
	private static final byte OPCODE_WRITE_PIN_RESPONSE		= 0x03;
	private static final byte OPCODE_PIN_CHANGE_ALERT		= 0x04;

	private OutgoingMessageReceiver omr;
	private PIOPinChangeAlertListener pinChangeAlertListener;
	private byte[] responseData;
	private boolean started;
	private DeviceIdentifier deviceID;

	/** 
	 * Create a gpio reading and writing facility.
	 */
	public PIO() {
		this(null);
	}

	/** Create a reading and writing facility with the specified accessor. */
	public PIO(OutgoingMessageReceiver omr) {
		this.omr = omr;
		pinChangeAlertListener = null;
		responseData = null;
		started = false;
	}

	/** Set the device ID. */
	public void setDeviceID(DeviceIdentifier deviceID) {
		this.deviceID = deviceID;
		
	}

	/** Get the device ID. */
	public DeviceIdentifier getDeviceID() {
		return deviceID;
	}

	/** Tell whether this constraint is met. */
	public boolean satisfied() {
		return true;
	}

	/** 
	 * Set the object that gets messages from this object
	 * and delivers them to the interface.
	 */
	public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
		this.omr = omr;
	}

	/** 
	 * Receive a message from the server that's
	 * meant to be delivered to the application.
	 */
	synchronized public void receiveIncomingMessage(Message m) {
		byte[] data = m.getData();
		// Byte 0 of every message is the opcode; an empty message is logged and dropped.
		if (data.length < 1) {
			Log.log(this, "No opcode in received message.", 4, 1540);
			return;
		}
		byte opcode = data[0];
		switch (opcode) {
		case OPCODE_READ_PIN_RESPONSE:
		case OPCODE_WRITE_PIN_RESPONSE:
			Log.log(this, "Received "+ 
						(opcode==OPCODE_READ_PIN_RESPONSE ? 
							"read pin" : "write pin") + " response.", 
							2, 516);
			// The response is stored and the threads waiting in readPins and writePins are woken;
			// the one waiting for this opcode takes it.
			responseData = data;
			notifyAll();
			break;
		case OPCODE_PIN_CHANGE_ALERT:
			// Alerts are dropped while no listener is set.
			if (pinChangeAlertListener != null) {
				Log.log(this, "Received pin changed alert.", 2, 516);
				pinChangeAlertListener.pinChanged(this);
			}
			break;
		default:
			Log.log(this, "Received unexpected PIO message OPCODE "+
						opcode, 
						4, 8708);
		}
	}

	/** 
	 * Specify an object to hear about pin change alerts 
	 */
	public void setPIOPinChangeAlertListener(
			PIOPinChangeAlertListener listener) {
		pinChangeAlertListener = listener;
	}

	/** 
	 * Read the specified pins.
	 *
	 * @param pins specify which pins should be read.
	 * @return the values of the given pins or null if the read failed.
	 */
	synchronized public boolean[] readPins(boolean[] pins) {
		// The pin count must be a multiple of 8; otherwise null is returned and nothing is sent.
		if (pins.length % 8 != 0) {
			Log.log(this, "Length of argument array must be a multiple of 8.", 4, 1540);
			return null;
		}

		byte[] msgData = new byte[1 + 
									ByteUtil.getBooleanArrayBytesNeeded(pins)];
		msgData[0] = OPCODE_READ_PIN_REQUEST;
		ByteUtil.setBooleanArray(msgData, 1, pins);
		MessageImpl msg = new MessageImpl(msgData);
		omr.receiveOutgoingMessage(msg);

		try {
			// wait releases the monitor so receiveIncomingMessage can store the response; a
			// writePins call may be waiting too, so only a read pin response ends the wait.
			while (responseData == null || responseData[0] != OPCODE_READ_PIN_RESPONSE) {
				wait();
			}
		} catch (InterruptedException ex) {
			Log.log(this, "InterruptedException: "+
						ex.getMessage(), 
						4, 2564);
			// The read failed; the interrupt is kept for the caller.
			Thread.currentThread().interrupt();
			return null;
		}

		byte[] response = responseData;
		// Cleared so a later call cannot pick up this response.
		responseData = null;
		// Everything after the opcode byte is unpacked into the returned pin values.
		return ByteUtil.getBooleanArray(response, 1, response.length-1);
	}

	/** 
	 * Write the specified pins.
	 *
	 * @param pins specify which pins should be written.
	 * @param values the values to be written 
	 * to the pins specified by the pins argument.
	 */
	synchronized public void writePins(boolean[] pins, boolean[] values) {
		if (pins.length != values.length) {
			Log.log(this, "Argument arrays' lengths must be the same.", 
					4, 1540);
			return;
		}
		if (pins.length % 8 != 0) {
			Log.log(this, "Length of argument array must be a multiple of 8.", 4, 1540);
			return;
		}

		int bytesNeeded = ByteUtil.getBooleanArrayBytesNeeded(pins);
		// Request layout: opcode, then the pin mask, then the values, each block bytesNeeded long.
		byte[] msgData = new byte[1 + 2*bytesNeeded];
		msgData[0] = OPCODE_WRITE_PIN_REQUEST;
		ByteUtil.setBooleanArray(msgData, 1, pins);
		ByteUtil.setBooleanArray(msgData, 1 + bytesNeeded, values);
		MessageImpl msg = new MessageImpl(msgData);
		omr.receiveOutgoingMessage(msg);

		try {
			while (responseData == null || responseData[0] != OPCODE_WRITE_PIN_RESPONSE) {
				wait();
			}
		} catch (InterruptedException ex) {
			Log.log(this, "InterruptedException: "+
						ex.getMessage(), 
						4, 2564);
			Thread.currentThread().interrupt();
			return;
		}

		// The write response carries nothing used here; it is only cleared.
		responseData = null;
	}

	/** Start the object that delivers messages to the server. */
	public void start() {
		if (started) {
			return;
		}
		if (omr == null) {
			throw new RuntimeException("The OutgoingMessageReceiver must be set before PIO can be started.");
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
		return false;
	}
}
