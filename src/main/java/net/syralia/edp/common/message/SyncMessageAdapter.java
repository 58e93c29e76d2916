package net.syralia.edp.common.message;

import java.util.LinkedList;

/**
 * An IncomingMessageEnd which queues incoming messages so that they can be
 * fetched synchronously with getIncomingMessage().
 */

public class SyncMessageAdapter implements IncomingMessageEnd {
    /**
     * FIFO of received messages, guarded by this object's monitor.
     */
    LinkedList messageQueue;
    
    private OutgoingMessageReceiver omr;
    private boolean started;
    
    public SyncMessageAdapter() {
        this(null);
    }
    
    public SyncMessageAdapter(OutgoingMessageReceiver omr) {
        this.omr = omr;
        messageQueue = new LinkedList();
        started = false;
    }
    
    public void sendOutgoingMessage(Message message) {
        omr.receiveOutgoingMessage(message);
    }
    
    /**
     * Blocks until a message is queued. An interrupt ends the wait with null, and is kept for the
     * caller.
     */
    public synchronized Message getIncomingMessage() {
        while(messageQueue.isEmpty()) {
            try {
                wait();
            }
            catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        
        return (Message) messageQueue.removeFirst();
    }
    
    /**
    * @see OutgoingMessageTransmitter#setOutgoingMessageReceiver(OutgoingMessageReceiver)
    */
    public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
        this.omr = omr;
    }
    
    /**
    * @see IncomingMessageReceiver#receiveIncomingMessage(Message)
    */
    
    public synchronized void receiveIncomingMessage(Message message) {
        messageQueue.addLast(message);
        // Wakes every waiting reader. Each one rechecks the queue, so a message goes to exactly
        // one reader.
        notifyAll();
    }
    
    /**
     * Repeat calls return early, so this adapter starts the downstream receiver at most once.
     */
    public void start() {
        if(started)
            return;
        
        if (omr == null)
        throw new RuntimeException
            ("The OutgoingMessageReceiver must be set before Security can be started.");
        
        started = true;
        omr.start();
    }
    
    /**
    * @see MessageComponent#stop()
    */
    public void stop() {}

    /** 
    * @see MessageComponent#apply(ReceiverVisitor)
    */
    public void apply(ReceiverVisitor visitor) {
        visitor.visit(omr);
    }
    
}
