package net.syralia.edp.common.message;

/**
*
* An interface describing a component which accepts outgoing Messages and sends incoming Messages to its IncomingMessageReceiver.
 *
*
 */

public interface OutgoingMessageEnd extends OutgoingMessageReceiver, IncomingMessageTransmitter {
    
    /**
    * @see OutgoingMessageReceiver#receiveOutgoingMessage(Message)
    */
    public void receiveOutgoingMessage(Message message);
    
    /**
    * @see IncomingMessageTransmitter#setIncomingMessageReceiver(IncomingMessageReceiver)
    */
    public void setIncomingMessageReceiver(IncomingMessageReceiver imr);
}
