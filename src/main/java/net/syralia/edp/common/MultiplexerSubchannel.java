/*
 * Binds one code of a Multiplexer to one upper receiver. Outgoing messages are sent through the
 * multiplexer tagged with this code, and incoming messages that the multiplexer routes here are
 * passed to the receiver set with setIncomingMessageReceiver.
 */
package net.syralia.edp.common;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.OutgoingMessageEnd;
import net.syralia.edp.common.message.ReceiverVisitor;

public class MultiplexerSubchannel
    implements OutgoingMessageEnd, IncomingMessageReceiver
{
    // Member variables
    private Multiplexer mx;
    private int code;
    private IncomingMessageReceiver imr;
    private boolean started;
    
    // Constructors
    public MultiplexerSubchannel(Multiplexer mx, int code)
    {
        this.mx = mx;
        this.code = code;
        this.started = false;
    }

    // Implement OutgoingMessageEnd
    
    public void receiveOutgoingMessage( Message message )
    {
        // The multiplexer prepends this code as a two-byte header.
        mx.receiveOutgoingMessage(message, this.code);
    }

    // Implement IncomingMessageReceiver
    
    public void setIncomingMessageReceiver( IncomingMessageReceiver imr )
    {
        this.imr = imr;
    }

    public void receiveIncomingMessage( Message message )
    {
        // A message for this code that arrives before a receiver is set raises a RuntimeException
        // in the multiplexer's caller.
        if (imr == null)
            throw new RuntimeException(
                "MultiplexerSubchannel: No IncomingMessageReceiver set.");
        imr.receiveIncomingMessage(message);
    }
    
    public void start()
    {
        // Repeated calls do nothing; the receiver must be set first, or the multiplexer's start
        // fails here.
        if ( this.started ) return;
        if ( this.imr == null )
        {
            throw new RuntimeException("The IncomingMessageReceiver must be set before Discovery can be started.");
        }
        this.started = true;
        imr.start();
    }

    /**
     * Does nothing; the upper receiver is not stopped.
     */
    public void stop()
    {
    }

    public void apply( ReceiverVisitor v )
    {
        // Visits only the upper receiver, which may still be null if none was set.
        v.visit(this.imr);
    }
}
