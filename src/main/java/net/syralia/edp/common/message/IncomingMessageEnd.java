package net.syralia.edp.common.message;

/**
*
* An interface describing a component which accepts incoming Messages and sends outgoing Messages to its OutgoingMessageReceiver.
 *
*
 */

public interface IncomingMessageEnd extends OutgoingMessageTransmitter, IncomingMessageReceiver {
    
    /**
    * @see OutgoingMessageTransmitter#setOutgoingMessageReceiver(OutgoingMessageReceiver)
    */
    public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr);
    
    /**
    * @see IncomingMessageReceiver#receiveIncomingMessage(Message)
    */
    public void receiveIncomingMessage(Message message);
}
