/*
 * Counts payload bytes flowing through a layer of the message stack in each direction and passes
 * each message on unchanged to the next receiver. Both receivers must be set, through a
 * constructor or the setters, before start, which then starts the incoming receiver and then the
 * outgoing one. Counters grow until resetCounters sets them back to zero.
 */
package net.syralia.edp.common;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageBridge;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;

/**
 * Allows network traffic to be measured.
 * 
 *
 */
public class Traffic implements MessageBridge {

    private IncomingMessageReceiver imr;
    private OutgoingMessageReceiver omr;
    private boolean started;
    /**
     * Sums of getData().length per direction; for example, a 7-byte and a 2-byte message give 9.
     */
    private int bytesIn;
    private int bytesOut;
    
    public Traffic() {
        this(null, null);
    }
    
    public Traffic(IncomingMessageReceiver imr) {
        this(imr, null);
    }
    
    public Traffic(OutgoingMessageReceiver omr) {
        this(null, omr);
    }
    
    public Traffic(IncomingMessageReceiver imr,
            OutgoingMessageReceiver omr) {
        this.imr = imr;
        this.omr = omr;
        this.bytesIn = 0;
        this.bytesOut = 0;
        this.started = false;
    }
    
    /**
     * 
     * @return the number of bytes seen on the incoming channel
     */
    public int getBytesIn() {
        return bytesIn;
    }
    
    /**
     *  
     * @return the number of bytes seen on the outgoing channel 
     */
    public int getBytesOut() {
        return bytesOut;
    }
    
    /**
     * Resets the bytes in and bytes out counters to be zero.
     */
    public void resetCounters() {
        bytesIn = 0;
        bytesOut = 0;
    }
    
    // interface 
    public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
        this.omr = omr;
    }

    // interface 
    public void setIncomingMessageReceiver(IncomingMessageReceiver imr) {
        this.imr = imr;
    }

    // interface 
    public void receiveOutgoingMessage(Message message) {
        // The length is added before forwarding, so a message is counted even if the next receiver
        // throws; with no receiver set, the call fails with NullPointerException after counting.
        bytesOut += message.getData().length;
        omr.receiveOutgoingMessage(message);
    }

    // interface 
    synchronized public void receiveIncomingMessage(Message message) {
        bytesIn += message.getData().length;
        imr.receiveIncomingMessage(message);
    }

    // interface 
    public void start() {
        // Repeated calls return here, so the next receivers are started once only.
        if (started) {
            return;
        }
        if (imr == null) {
            throw new RuntimeException("The IncomingMessageReceiver must be set"+
            " before Traffic can be started.");
        }
        if (omr == null) {
            throw new RuntimeException("The OutgoingMessageReceiver must be set"+
            " before Traffic can be started.");
        }
        started = true;
        imr.start();
        omr.start();
    }
    
    // interface 
    public void stop() {	
    }
    
    // interface 
    public void apply(ReceiverVisitor visitor) {
        // Visits the incoming receiver first, then the outgoing one, the same order start uses.
        visitor.visit(imr);
        visitor.visit(omr);
    }
}
