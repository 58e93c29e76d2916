/*
 * Exchanges transparent serial traffic with a device, using the first byte of every message as an
 * opcode. Incoming messages go through receiveIncomingMessage: opcode 1 carries serial data, which
 * is queued for read() and announced to the message listener, while the other known odd opcodes
 * are parsed and handed to the status listener. Outgoing traffic uses even opcodes: write()
 * prefixes raw data with 0, and each send method builds a fixed-size array for its request and
 * passes it to the OutgoingMessageReceiver. Readers block on the shared queue, and read() strips
 * the opcode before returning the payload.
 */
package net.syralia.edp.server;

import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.common.ts.Break;
import net.syralia.edp.common.ts.BreakMessage;
import net.syralia.edp.common.ts.Settings;
import net.syralia.edp.common.ts.SettingsMessage;
import net.syralia.edp.common.ts.SignalsAlert;
import net.syralia.edp.common.ts.SignalsAlertMask;
import net.syralia.edp.common.ts.SignalsMessage;
import net.syralia.edp.common.ts.SignalsReadReply;
import net.syralia.edp.common.ts.SignalsWriteReply;
import net.syralia.edp.common.ts.SignalsWriteRequest;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.BlockingQueue;
import net.syralia.util.ByteBuffer;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * A representation of a device's transparent serial facility.
 */
public class TransparentSerial implements IncomingMessageEnd, Facility {

    private OutgoingMessageReceiver omr;
    private ByteBuffer buffer;
    private byte[] responseData;
    private FacilityMessageListener messageListener;
    private SerialPortStatusChangedListener statusListener;
    private boolean started;
    private DeviceIdentifier deviceID;
    /**
     * Holds whole incoming data messages, opcode byte included; readQueuedMessage removes the
     * opcode when a message is taken.
     */
    private BlockingQueue dataQ = new BlockingQueue();
    /**
     * Affects only serial data traffic in write() and handleDataReceive(); the settings, signals
     * and break messages are never traced.
     */
    private boolean tracing = false;

    /**
     * These values index DIRECTION_LABELS, so they must stay 0 and 1 in the same order as that
     * array.
     */
    private static final int DIRECTION_RX = 0;
    private static final int DIRECTION_TX = 1;
    private static final String[] DIRECTION_LABELS = new String[] { "received",
        "transmitted" };


    /**
     * Constructs a new instance with no {@link #omr OutgoingMessageReceiver}.
     */
    public TransparentSerial() {
        this(null);
    }


    /**
     * Constructs a new instance with the given {@link #omr
     * OutgoingMessageReceiver}.
     *
     * @param omr  A reference to the previous OutgoingMessageReceiver
     *             in the chain of responsibility.
     */
    public TransparentSerial(OutgoingMessageReceiver omr) {
        buffer = new ByteBuffer();
        this.omr = omr;
        started = false;
        // Null is replaced by no-op listeners here, so the receive handlers can call both
        // listeners without null checks.
        setMessageListener(null);
        setStatusListener(null);
    }


    /**
     * Gets the listener to notify when messages are available to be read.
     *
     * @return The listener.
     */
    public FacilityMessageListener getMessageListener() {
        return messageListener;
    }


    /**
     * Sets the listener to notify when messages are available to be read.
     *
     * @param messageListener          The listener.
     */
    public void setMessageListener(FacilityMessageListener messageListener) {
        if (messageListener != null) {
            this.messageListener = messageListener;
        } else {
            // A no-op listener stands in for null, so notifyMessageReceived() never needs a null
            // check.
            this.messageListener = new FacilityMessageListener() {
                    @Override
                    public void messageReceived(Facility facility) {
                    }
                };
        }
    }


    /**
     * Sets the process to notify when serial port settings have
     * changed.
     *
     * @param statusListener           The listener.
     */
    public void setStatusListener(SerialPortStatusChangedListener statusListener) {
        if (statusListener != null) {
            this.statusListener = statusListener;
        } else {
            // Every one of the seven callbacks is empty, so with no listener set, break, settings
            // and signals events are parsed and then discarded.
            this.statusListener = new SerialPortStatusChangedListener() {
                    @Override
                    public void breakReceived(Break breakEvent) {}
                    @Override
                    public void settingsReadReceived(Settings settings) {}
                    @Override
                    public void settingsWriteReceived(Settings settings) {}
                    @Override
                    public void settingsWriteFailed(Settings settings) {}
                    @Override
                    public void signalsReadReceived(SignalsReadReply reply) {}
                    @Override
                    public void signalsWriteReceived(SignalsWriteReply reply) {}
                    @Override
                    public void signalsAlertReceived(SignalsAlert alert) {}
                };
        }
    }


    @Override
    public void setDeviceID(DeviceIdentifier deviceID) {
        this.deviceID = deviceID;
    }


    public DeviceIdentifier getDeviceID() {
        return deviceID;
    }


    private void notifyMessageReceived() {
        messageListener.messageReceived(this);
    }


    @Override
    public void receiveIncomingMessage(Message message) {

        byte[] data = message.getData();

        // An empty message has no opcode to dispatch on, so it is logged and dropped.
        if (data.length < 1) {
            Log.log(this,
               "No opcode in received message.",
               4,
               8708);
            return;
        }

        // Each device opcode pairs with one the facility sends: data 0/1, break 2/3, settings read
        // 4/5, settings write 6/7, signals read 8/9, signals write 10/11, alert mask 12 and alert
        // 13. Any other opcode is only logged.
        byte opcode = data[0];
        switch (opcode) {
            case 1:
                // The whole message is passed so the queue keeps the opcode byte; it is removed
                // later in readQueuedMessage.
                handleDataReceive(message);
                break;
            case 3:
                handleReceiveBreak(data);
                break;
            case 5:
                handleSettingsReadReply(data);
                break;
            case 7:
                handleSettingsWriteReply(data);
                break;
            case 9:
                handleSignalsReadReply(data);
                break;
            case 11:
                handleSignalsWriteReply(data);
                break;
            case 13:
                handleSignalsAlert(data);
                break;
            default:
                Log.log(this,
                        "Received unexpected TS message opcode: " + opcode,
                        4,
                        8708);
        }
    }


    private void handleDataReceive(Message message) {

        if (tracing) {
            traceData(DIRECTION_RX, message.getData());
        }
        // The message is queued before the listener is notified, so a listener that calls read()
        // at once finds it waiting.
        dataQ.put(message);
        notifyMessageReceived();
    }


    private void handleReceiveBreak(byte[] data) {
        Break breakEvent = BreakMessage.parseMessage(data,
                                                     1);
        statusListener.breakReceived(breakEvent);
    }


    private void handleSettingsReadReply(byte[] data) {
        Settings settings = SettingsMessage.parseMessage(data,
                                                         1);
        statusListener.settingsReadReceived(settings);
    }


    private void handleSettingsWriteReply(byte[] data) {

        // In this reply byte 1 is a status byte, which moves the settings to offset 2; status 0
        // goes to settingsWriteReceived and any other value to settingsWriteFailed.
        byte status = data[1];
        Settings settings = SettingsMessage.parseMessage(data, 2);

        if (status == 0) {
            statusListener.settingsWriteReceived(settings);
        } else {
            statusListener.settingsWriteFailed(settings);
        }
    }


    private void handleSignalsReadReply(byte[] data) {
        // Like the other parsers here, this reads the payload starting right after the one-byte
        // opcode.
        SignalsReadReply reply = SignalsMessage.parseReadReply(
            data, 1);
        statusListener.signalsReadReceived(reply);
    }


    private void handleSignalsWriteReply(byte[] data) {
        SignalsWriteReply reply = SignalsMessage.parseWriteReply(
            data, 1);
        statusListener.signalsWriteReceived(reply);
    }


    private void handleSignalsAlert(byte[] data) {
        SignalsAlert alert = SignalsMessage.parseAlert(
            data, 1);
        statusListener.signalsAlertReceived(alert);
    }


    @Override
    public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
        this.omr = omr;
    }


    /**
     * Reads a message from the incoming message queue.
     *
     * @return The data in the message.  {@code null} if the read was
     *         interrupted.
     */
    public byte[] read() {
        return readQueuedMessage(dataQ);
    }


    /**
     * Reads a message from the incoming message queue with a timeout.
     *
     * @param timeout  The time in milliseconds to wait before
     *                 timing out.
     *
     * @return The data in the message.  {@code null} if there was a
     *         timeout or an interrupt.
     */
    public byte[] read(long timeout) {
        return readQueuedMessage(dataQ, timeout);
    }


    private byte[] readQueuedMessage(BlockingQueue queue) {
        // Long.MAX_VALUE serves as the timeout, so this read waits until a message arrives or the
        // thread is interrupted.
        return readQueuedMessage(queue, Long.MAX_VALUE);
    }


    private byte[] readQueuedMessage(BlockingQueue queue, long timeout) {

        Message msg = null;

        // An interrupt ends the read like a timeout, and the interrupt is kept for the caller.
        try {
            msg = (Message)queue.get(timeout);
        } catch (InterruptedException ex) {
            Log.log(this, ex.toString());
            Thread.currentThread().interrupt();
            return null;
        } catch (BlockingQueue.TimeoutException ex) {
            Log.log(this,
                               "Timeout reading serial message. [" + timeout
                               + " msec]",
                               1,
                               512);
            return null;
        }

        // strip the opcode byte
        byte[] reply = null;
        // The copy drops byte 0: a queued message {1, 'A', 'B'} of length 3 returns the two bytes
        // {'A', 'B'}, and a message holding only the opcode returns an empty array.
        if (msg != null) {
            byte[] msgData = msg.getData();
            reply = new byte[msgData.length - 1];
            System.arraycopy(msgData, 1,
                             reply, 0, msgData.length - 1);
        }

        return reply;
    }


    public void write(byte[] data) {

        // prepend the data send opcode
        byte[] opcodeData = new byte[data.length + 1];
        // Opcode 0 marks serial data going to the device; for 4 bytes of input the message is 5
        // bytes with the data at indexes 1 to 4, and empty input sends the single byte {0}.
        opcodeData[0] = 0;
        System.arraycopy(data, 0, opcodeData,
                         1, data.length);

        if (tracing) {
            traceData(DIRECTION_TX, opcodeData);
        }
        Message msg = new MessageImpl(opcodeData);
        omr.receiveOutgoingMessage(msg);
    }


    public void sendSettingsRead() {
        // A settings read request is the bare opcode 4 with no payload; the answer arrives as
        // opcode 5 and reaches settingsReadReceived.
        byte[]array = new byte[1];
        array[0] = 4;
        Message msg = new MessageImpl(array);
        omr.receiveOutgoingMessage(msg);
    }


    public void sendSettingsWrite(Settings settings) {
        // Nine bytes leave room for the opcode and 8 bytes after it, which SettingsMessage fills
        // from offset 1.
        byte[]array = new byte[9];
        array[0] = 6;
        SettingsMessage.writeMessage(settings, array, 1);
        Message msg = new MessageImpl(array);
        omr.receiveOutgoingMessage(msg);
    }


    public void sendSignalsRead() {
        // The bare opcode 8 asks for the signal states; the reply comes back as opcode 9.
        byte[]array = new byte[1];
        array[0] = 8;
        Message msg = new MessageImpl(array);
        omr.receiveOutgoingMessage(msg);
    }


    public void sendSignalsWrite(SignalsWriteRequest request) {
        // Eleven bytes hold the opcode plus 10 bytes for the encoded write request starting at
        // offset 1; the reply comes back as opcode 11.
        byte[]array = new byte[11];
        array[0] = 10;
        SignalsMessage.writeMessage(request, array,
                                               1);
        Message msg = new MessageImpl(array);
        omr.receiveOutgoingMessage(msg);
    }


    public void sendSignalsAlertMask(SignalsAlertMask mask) {
        // Uses the same 11-byte layout as a signals write but with opcode 12; alerts enabled by
        // the mask arrive later as opcode 13.
        byte[]array = new byte[11];
        array[0] = 12;
        SignalsMessage.writeMessage(mask, array,
                                               1);
        Message msg = new MessageImpl(array);
        omr.receiveOutgoingMessage(msg);
    }


    public void sendBreak(Break breakEvent) {
        // Three bytes hold opcode 2 and 2 bytes for the encoded break starting at offset 1.
        byte[]array = new byte[3];
        array[0] = 2;
        BreakMessage.writeMessage(breakEvent, array,
                                            1);
        Message msg = new MessageImpl(array);
        omr.receiveOutgoingMessage(msg);
    }


    @Override
    public void start() {

        // A repeated start returns here, so omr.start() runs only on the first successful call.
        if (started) {
            return;
        }
        // The check runs before started is set, so a failed start can be retried after an
        // OutgoingMessageReceiver has been set.
        if (omr == null) {
            // An OutgoingMessageReceiver is required for sending.
            throw new RuntimeException("The OutgoingMessageReceiver must be set before Discovery can be started.");
        }
        started = true;
        omr.start();
    }

    @Override
    public void stop() {
    }


    @Override
    public void apply(ReceiverVisitor visitor) {
        // The visitor is given only the next receiver in the chain, not this facility.
        visitor.visit(omr);
    }


    /*
     * @see net.syralia.edp.server.Facility#isMPschema()
     */
    @Override
    public boolean isMPschema() {
        return false;
    }


    /**
     * Gets the tracing flag of the facility.
     *
     * @return The tracing flag.  {@code true} if the facility is
     *         currently configured to trace incoming and outgoing communications,
     *         {@code false} otherwise.
     */
    public boolean isTracing() {
        return tracing;
    }


    /**
     * Sets the tracing flag of the facility.
     *
     * @param tracing          Tracing on/off.
     */
    public void setTracing(boolean tracing) {
        this.tracing = tracing;
        // The change is logged whether tracing is turned on or off, though data dumps appear only
        // while it is on.
        Log.log(this,
                "Transparent serial tracing is now " +
                (tracing ? "on." : "off."),
                2, 516);
    }


    /**
     * No tracing check is made here; each caller tests the flag before calling.
     */
    private void traceData(int direction, byte[] data) {

        if ((direction != DIRECTION_RX) && (direction != DIRECTION_TX)) {
            throw new IllegalArgumentException("direction");
        }

        // The dump starts at offset 1 and covers length minus 1 bytes, so the opcode is left out:
        // {0, 'h', 'i'} dumps only the two data bytes.
        Log.log(this,
                "Transparent serial " + DIRECTION_LABELS[direction] + ":\n" +
                ByteUtil.dump(data, 1,
                              data.length - 1),
                2, 516);
    }

}
