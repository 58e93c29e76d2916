package net.syralia.edp.server;

import java.io.IOException;

import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.common.rci.RCICompressionCapability;
import net.syralia.edp.common.rci.RCICompressionStrategy;
import net.syralia.edp.common.rci.RCIConstants;
import net.syralia.edp.common.rci.RCIRcvMsg;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.BlockingQueue;
import net.syralia.util.PropertiesManager;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * A representation of a device's RCI facility.
 */
public class RCIFacility implements IncomingMessageEnd, Facility, RCIConstants {

    private OutgoingMessageReceiver omr;
    private RCIReply reply;
    private byte[] responseData;
    private FacilityMessageListener messageListener;
    private boolean started;
    private DeviceIdentifier deviceID;
    /**
     * Holds assembled replies until read(); sendRequest() may replace it.
     */
    private BlockingQueue dataQ = new BlockingQueue();
    /**
     * Read once at construction; only the exact string "true" turns tracing on.
     */
    private boolean tracing = "true".equals(PropertiesManager
            .getInstance().getProperty("server.trace.rci"));

    private byte writeErrorCode;

    private RCICompressionStrategy compressionStrategy;
    
    private boolean reqPending;
    private boolean abortSend;
    private boolean abortReply;
    
    private long lastSent;
    private long lastRecv;
    
    /*
     * (adjustTimeoutMultiplier * elapsedTimeToSendRequest)
     * + (estProcessingTime * requestLength / 1000) = desired time to
     * subtract from timeout interval
     */
    long adjustTimeoutMultiplier;
    long estProcessingTime;
    long adjustTimeout;

    private static final int DIRECTION_RX = 0;
    private static final int DIRECTION_TX = 1;
    private static final String[] DIRECTION_LABELS = new String[] { "received",
        "transmitted" };


    /**
     * Constructs a new instance with no {@link #omr OutgoingMessageReceiver}.
     */
    public RCIFacility() {
        this(null);
    }


    /**
     * Constructs a new instance with the given {@link #omr
     * OutgoingMessageReceiver}.
     *
     * @param omr  A reference to the previous OutgoingMessageReceiver
     *             in the chain of responsibility.
     */
    public RCIFacility(OutgoingMessageReceiver omr) {
        this.omr = omr;
        compressionStrategy = new RCICompressionStrategy();
        // The server side of the compression capability is fixed here; the device side arrives
        // later in a capability message.
        compressionStrategy.setServerCapability(new RCICompressionCapability(
                0, new byte[] { COMPRESSION_ZLIB }));
        started = false;
        setMessageListener(null);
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
        // A null listener is swapped for one that does nothing, so notifying never needs a null
        // check.
        if (messageListener != null) {
            this.messageListener = messageListener;
        } else {
            this.messageListener = new FacilityMessageListener() {
                    @Override
                    public void messageReceived(Facility facility) {
                    }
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

        traceData(DIRECTION_RX, data);

        if (data.length < 1) {
            Log.log(this,
                               "No opcode in received message.",
                               4,
                               8708);
            return;
        }
        
        // Any incoming message, even an ignored one, clears the send-time adjustment and counts as
        // activity for the busy check.
        adjustTimeout = 0;
        
        lastRecv = System.currentTimeMillis();

        switch (data[0]) {
            case OP_REQUEST_START:
            case OP_REQUEST_DATA:
            case OP_REQUEST_END:
                // ignored
                break;
            case OP_CLIENT_ERROR:
                // client error
                if (reqPending) { 
                    byte errorCode = data[1];
                    // A client error with no reply under way still produces a reply carrying just
                    // the error code, so the waiting reader is woken.
                    if (reply == null) {
                        reply = new RCIReply();
                    }
                    if (reply != null) {
                        // Set the error code in the reply msg
                        
                        Log.log(this,
                                "Received unexpected client error. Code: " + ByteUtil.toHexString(errorCode),
                                4,
                                8708);
                        reply.setResponseCode(errorCode);
                        handleReply();
                    }
                }
                break;
            case OP_REPLY_START:
                // reply start
                if (reqPending) {
                    // A new reply start discards any partly assembled reply.
                    reply = new RCIReply();
                    reply.addStart(data);
                    
                    if (reply.isComplete()) {
                        handleReply();
                    }
                } else {
                    logProtocolSequenceError();
                }
                break;
            case OP_REPLY_DATA:
                // reply data block
                if (reqPending) {
                    // Data blocks with no reply start seen since the last reply are dropped.
                    if (reply != null) {
                        reply.appendDataBlock(data);
                    }
                } else {
                    logProtocolSequenceError();
                }
                break;
            case OP_REPLY_END:
                // reply end
                if (reqPending) {
                    // The end block completes the reply and releases the busy flag.
                    if (reply != null) {
                        reply.appendEnd(data);
                        handleReply();
                    }
                } else {
                    logProtocolSequenceError();
                }
                break;
            case -80:
                // compression capability
                RCICompressionCapability capability = new RCICompressionCapability(data);
                compressionStrategy.setDeviceCapability(capability);
                // Only a capability that asks for one is answered, with the server's own
                // capability and its flags cleared to 0.
                if (capability.isRequest()) {
                    capability = compressionStrategy.getServerCapability();
                    capability.setFlags(0);
                    sendCapability(capability);
                }
                break;
            default:
                Log.log(this,
                        "Received unexpected RCI message opcode: " + data[0],
                        4,
                        8708);
        }
    }


    private void handleReply() {
        
        // A reply that completes after notifyTimeOut(), or with no request pending, is dropped
        // instead of queued. The state is cleared either way, and before the reply is queued, so
        // the facility is free for the next sendRequest() as soon as read() returns the reply.
        boolean deliver = !abortReply && reqPending;
        RCIReply done = reply;
        reply = null;
        reqPending = false;
        abortSend = false;
        abortReply = false;
        if (deliver) {
            // Normal case or no late response
            dataQ.put(done);
            notifyMessageReceived();
        }
    }


    @Override
    public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
        this.omr = omr;
    }
    
    
    public void enableCompression() {
        compressionStrategy.enableCompression();
    }
    
    public void disableCompression() {
        compressionStrategy.disableCompression();
    }


    /**
     * Reads a reply message from the incoming message queue.
     *
     * @return The reply message.  {@code null} if the read was
     *         interrupted.
     */
    public RCIRcvMsg read() {
        return readQueuedMessage(dataQ);
    }


    /**
     * Reads a reply message from the incoming message queue
     * with timeout.
     *
     * @param timeout  The time in milliseconds to wait before
     *                 timing out.
     *
     * @return The reply message.  {@code null} if there was a
     *         timeout or an interrupt.
     */
    public RCIRcvMsg read(long timeout) {
        return readQueuedMessage(dataQ, timeout);
    }


    private RCIRcvMsg readQueuedMessage(BlockingQueue queue) {
        // Long.MAX_VALUE stands for waiting without limit.
        return readQueuedMessage(queue, Long.MAX_VALUE);
    }


    private RCIRcvMsg readQueuedMessage(BlockingQueue queue, long timeout) {
        
        RCIRcvMsg msg = null;

        // An interrupt ends the read like a timeout, and the interrupt is kept for the caller.
        try {
            msg = (RCIRcvMsg)queue.get(timeout);
        } catch (InterruptedException ex) {
            Log.log(this, ex.toString());
            Thread.currentThread().interrupt();
            return null;
        } catch (BlockingQueue.TimeoutException ex) {
            Log.log(this,
                               "Timeout reading RCI message. [" + timeout
                               + " msec]",
                               1,
                               512);
            return null;
        }
        
        return msg;

    }


    public boolean isMessage() {
        return dataQ.size() > 0;
    }


    public void sendCapability(RCICompressionCapability capability) {

        byte[] data = capability.getMessage();
        
        traceData(DIRECTION_TX, data);

        Message msg = new MessageImpl(data);
        omr.receiveOutgoingMessage(msg);
    }


    public void sendRequest(byte[] data) throws IOException {

        // A pending request normally makes a new one fail with IOException. Only when nothing was
        // sent or received for longer than rci.busy.clear.time (default 300000 ms) is the flag
        // cleared and the send allowed; an unparsable value keeps the default.
        if (reqPending) { 

            // Safety valve: clear a busy flag that has been set too long.
            long  retryInterval  = 300000; // 5 minutes
            try {
                String intervalStr = PropertiesManager.getInstance().getProperty("rci.busy.clear.time",
                        String.valueOf(retryInterval));
                retryInterval = Long.parseLong(intervalStr);
            }catch (Exception ex) {
            }
            long diff= System.currentTimeMillis() - getLastTimeFacilityUsed();
            if (diff  > retryInterval) {
                reqPending = false;
            }else {                
                throw new IOException("Device RCI facility is busy."
                        + " Please try again later."
                        + " If the problem persists please contact Northwind Systems support");  
            }
        }
        

        writeErrorCode = 0;
        boolean first = true;

        RCIRequest req = new RCIRequest(
                data, 1500, compressionStrategy.getUsableCompressor());

        byte[] packet = null;
        abortSend = false;
        abortReply = false;
        // A fresh queue drops any reply left over from an earlier request, so read() cannot return
        // it for this one. A reader already blocked in read() keeps waiting on the queue it was
        // handed.
        if (!dataQ.isEmpty()) {
            dataQ = new BlockingQueue();
        }
        
        long sTime = System.currentTimeMillis() ;
        // Sending stops early when the request reports an error or notifyTimeOut() sets abortSend;
        // the error code is picked up after the loop.
        while ((packet = req.getNextPacket()) != null &&
               !req.isError() &&  ! abortSend) {

        	lastSent = System.currentTimeMillis();

            traceData(DIRECTION_TX, packet);

            Message msg = new MessageImpl(packet);

            
            if (first) {
                            
                first = false;
                // The busy flag goes up only once the first packet is handed on; a request that
                // yields no packet leaves the facility idle.
                reqPending = true;
            }

            omr.receiveOutgoingMessage(msg);
        }
        
        
        writeErrorCode = req.getErrorCode();
        long eTime = System.currentTimeMillis();
        long timeToSubtract = (estProcessingTime * data.length/1000);
        // With the defaults from start() (multiplier 5, processing time 400), a send loop of 200
        // ms for a 2500-byte request gives 5*200 + 400*2500/1000 = 2000 ms. The multiplication
        // runs before the division, so short requests still count: 3 bytes give 1200/1000 = 1.
        // Before start() both factors are 0 and so is the result.
        adjustTimeout = (adjustTimeoutMultiplier * (eTime - sTime) ) + timeToSubtract;
      }


    public boolean isWriteError() {
        return (writeErrorCode != 0);
    }


    public byte getWriteErrorCode() {
        return writeErrorCode;
    }

    @Override
    public void start() {

        // Repeated calls do nothing; the timeout factors are read from properties only on the
        // first start.
        if (started) {
            return;
        }
        if (omr == null) {
            // An OutgoingMessageReceiver is required for sending.
            throw new RuntimeException("The OutgoingMessageReceiver must be set before RCI can be started.");
        }
        started = true;
        omr.start();

        reply = null;
        reqPending = false;
        abortSend = false;
        abortReply = false;
        adjustTimeout = 0;  
        
        // A missing or unparsable property keeps the default of 5 here and 400 below.
        adjustTimeoutMultiplier = 5;
        try {
            String mulStr = PropertiesManager.getInstance().getProperty("rci.adjust.timeout.multiplier", String.valueOf(adjustTimeoutMultiplier));
            adjustTimeoutMultiplier = Long.parseLong(mulStr);
        }catch (Exception ex) {
        } 
        
        estProcessingTime = 400;
        try {
            String timeVal = PropertiesManager.getInstance().getProperty("rci.estimate.processing.time", String.valueOf(estProcessingTime));
            estProcessingTime = Long.parseLong(timeVal);
        }catch (Exception ex) {
        } 
    }
    
    @Override
    public void stop() {
    }


    @Override
    public void apply(ReceiverVisitor visitor) {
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
    }


    private void traceData(int direction, byte[] data) {

        if (!tracing) {
            return;
        }

        // The direction indexes DIRECTION_LABELS, so only 0 and 1 are valid.
        if ((direction != DIRECTION_RX) && (direction != DIRECTION_TX)) {
            throw new IllegalArgumentException("direction");
        }

        Log.log(this,
                           "RCI " + DIRECTION_LABELS[direction] + ":\n" +
                           ((data != null) ? ByteUtil.dump(data) : "NULL"),
                           2, 516);
    }
    
    private void logProtocolSequenceError() {
        Log.log(this,
                "RCI protocol sequence error. Reply recieved with no request pending.",
                4, 8708);        
    }
    
    public long getLastTimeFacilityUsed() {
    	   	
    	// Returns the later of the last send and receive times; 0 until either has happened.
    	if (lastRecv > lastSent) {
    		return  lastRecv;
    	}
    	else {
    		return  lastSent;
    	}    	
    }

    public long getLastSentTime() {  
    		return  lastSent;
    }    
    
    /**
     * Marks the current request as timed out: sending stops before the next packet, and the reply,
     * when it completes, is dropped.
     */
    public void notifyTimeOut() {
        
        abortSend = true;    
        abortReply = true;   
    }
    
    public long getAdjustTimeout() {
        return adjustTimeout;
    }

}
