/*
 * Lets many logical channels share one lower OutgoingMessageReceiver by tagging each message with
 * a two-byte code. On the way down, a subchannel hands its message here with its code, and the
 * code is put in front of the payload before it is passed on. On the way up, the first two bytes
 * are read as the code and removed, and the rest goes to the subchannel registered for that code.
 * Subchannels must be registered through getSubchannel, and given their own receivers, before
 * start is called and before messages with their code arrive.
 */
package net.syralia.edp.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageEnd;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

public class Multiplexer implements IncomingMessageEnd
{
    // Member variables
    private static final int MP_LAYER = 0x0010;
    private OutgoingMessageReceiver omr;
    /**
     * Maps an Integer code to the MultiplexerSubchannel that handles it.
     */
    private Map subchannels;
    private boolean started;
    
    // Constructors
    public Multiplexer()
    {
        this( null );
    }

    public Multiplexer( OutgoingMessageReceiver omr )
    {
        this.omr = omr;
        this.subchannels = new HashMap();
        this.started = false;
    }

    // Implement IncomingMessageEnd
    
    public void setOutgoingMessageReceiver( OutgoingMessageReceiver omr )
    {
        this.omr = omr;
    }

    // Public methods
    
    public OutgoingMessageEnd getSubchannel(int code)
    {
        // An out-of-range code is only logged; the subchannel is still created and registered.
        if(code < 0 || code > 65535)
        {
            Log.log(this, "Illegal code", 8, 8708);
        }
        Integer key = new Integer(code);
        // Each call makes a new subchannel and replaces any earlier one for the same code, which
        // can still send but no longer gets incoming messages.
        MultiplexerSubchannel subchannel = new MultiplexerSubchannel(this, code);
        this.subchannels.put(key, subchannel);
        return subchannel;
    }
    
    public void receiveOutgoingMessage(Message message, int code)
    {
        int mplen = message.getLength();
        byte[] mpdata = message.getData();
        // A 3-byte payload with code 5 gives a 5-byte array: the code in bytes 0–1, the payload in
        // bytes 2–4.
        byte[] data = new byte[mplen + 2];
        
        // You can think of the first two bytes as a header.
        ByteUtil.setMultiByte(data, 0, 2, code);
        System.arraycopy(mpdata, 0, data, 2, mplen);
        MessageImpl message2 = new MessageImpl( data );
        // Carries the original message's parameters over to the wrapped copy.
        message2.setAllParameters(message);
        omr.receiveOutgoingMessage(message2);
    }
    
    public void receiveIncomingMessage( Message message )
    {
        byte[] data = message.getData();
        // Too short to hold a code, so the message is logged and dropped.
        if(data.length < 2)
        {
            Log.log(this, "Must have at least 2 bytes in message.",
                4, 8708);
            return;
        }
        
        // Reverses the header written by receiveOutgoingMessage.
        int code = ByteUtil.getMultiByte(data, 0, 2);
        
        // Take off first two bytes and create new message
        int mplen = data.length - 2;
        byte[] mpdata = new byte[mplen];
        System.arraycopy(data, 2, mpdata, 0, mplen);
        MessageImpl message2 = new MessageImpl(mpdata);
        message2.setAllParameters(message);
        IncomingMessageReceiver imr = (IncomingMessageReceiver)
            this.subchannels.get(new Integer(code));
        // Messages for unregistered codes are logged at a low level and dropped.
        if(imr == null)
        {
            Log.log(this, "No subchannel found for code " +
                Integer.toHexString(code) + ".",
                1, 8708);
        }
        else
            imr.receiveIncomingMessage(message2);
    }

    /**
     * The lower receiver starts before the subchannels; a subchannel without a receiver throws
     * here, and subchannels added after start are never started by this method.
     */
    public void start()
    {
        if ( this.started ) return;
        if ( this.omr == null )
        {
            throw new RuntimeException("The OutgoingMessageReceiver must be set before Security can be started.");
        }
        this.started = true;
        omr.start();
        Iterator it = this.subchannels.values().iterator();
        while(it.hasNext())
            ((IncomingMessageReceiver)it.next()).start();
    }

    /**
     * Does nothing; subchannels and the lower receiver are not stopped.
     */
    public void stop()
    {
    }

    public void apply( ReceiverVisitor v )
    {
        // Visits every subchannel first, then the lower receiver.
        Iterator it = this.subchannels.values().iterator();
        while(it.hasNext())
            v.visit((IncomingMessageReceiver)it.next());
        v.visit(this.omr);
    }
}
