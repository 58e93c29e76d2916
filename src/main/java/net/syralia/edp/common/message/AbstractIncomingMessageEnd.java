/*
 * Base class for components that take incoming messages and send outgoing ones to a single
 * OutgoingMessageReceiver. Each incoming message goes straight to the subclass's
 * processIncomingMessage, and replies leave through sendOutgoingMessage. start() needs the
 * receiver to be set first and starts it at most once. apply() passes that receiver to a visitor
 * so a traversal can continue down the chain.
 */
package net.syralia.edp.common.message;

/**
*
* A default implementation of the IncomingMessageEnd interface.
      
 *
* Extensions must override the "processIncomingMessage(Message)" method.
 *
* processIncomingMessage(Message) is called on the received incoming message.
 *
 *
 */

public abstract class AbstractIncomingMessageEnd implements IncomingMessageEnd {
    /**
     * Receiver for outgoing messages; it may be null until set, and start and sendOutgoingMessage
     * both dereference it.
     */
    private OutgoingMessageReceiver omr;
    private boolean started;
    
    public AbstractIncomingMessageEnd() {
        initHelper(null);
    }
    
    public AbstractIncomingMessageEnd(OutgoingMessageReceiver omr) {
        initHelper(omr);
    }
    
    private void initHelper(OutgoingMessageReceiver omr) {
        setOutgoingMessageReceiver(omr);
        this.started = false;
    } 
    
    /**
    * @see OutgoingMessageTransmitter#setOutgoingMessageReceiver(OutgoingMessageReceiver)
    */
    public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
        this.omr = omr;
    }
    
    public void start() {
        if(started)
            return;
        
        // Fails fast here rather than with a NullPointerException at the first send.
        if (omr == null)
        throw new RuntimeException
            ("The OutgoingMessageReceiver must be set before this can be started.");
        
        // The flag is set before omr.start(), so if that call throws, a later start() returns
        // early and does not call it again.
        started = true;
        omr.start();
    }
    
    public void receiveIncomingMessage(Message message) {
        // There is no started check, so messages are handed on even before start().
        processIncomingMessage(message);
    }
    
    public abstract void processIncomingMessage(Message message);
   
    
    /**
    * @see MessageComponent#stop()
    */
    public void stop() {}
    
    /**
    * @see MessageComponent#apply(ReceiverVisitor)
    */
    public void apply(ReceiverVisitor visitor) {
        // The visitor receives omr even when it is null.
        visitor.visit(omr);
    }
    
    protected void sendOutgoingMessage(Message message) {
        omr.receiveOutgoingMessage(message);
    }
    
}
