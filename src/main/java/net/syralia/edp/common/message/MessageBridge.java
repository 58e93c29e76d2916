package net.syralia.edp.common.message;

/**
*
* An interface describing a component which is both an OutgoingMessageEnd and an IncomingMessageEnd.
*
*
 */

public interface MessageBridge extends OutgoingMessageEnd, IncomingMessageEnd {
    
    /**
    * @see OutgoingMessageTransmitter#setOutgoingMessageReceiver(OutgoingMessageReceiver)
    */
    public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr);
    
    /**
    * @see OutgoingMessageReceiver#receiveOutgoingMessage(Message)
    */
    public void receiveOutgoingMessage(Message message);
    
    /**
    * @see IncomingMessageReceiver#receiveIncomingMessage(Message)
    */
    public void receiveIncomingMessage(Message message);
    
    /**
    * @see IncomingMessageTransmitter#setIncomingMessageReceiver(IncomingMessageReceiver)
    */
    public void setIncomingMessageReceiver(IncomingMessageReceiver imr);
}
