package net.syralia.edp.common;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageBridge;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.common.security.SecurityConstants;
import net.syralia.util.log.Log;

/**
 * The Security layer has a slightly different functionality from other layers
 * in the stack.  The <code>SecurityEnforcer</code> manages a range of security 
 * schemes (such as encryption, digital signatures, authentication etc) on 
 * both incoming and outgoing messages.
 * <p>
 * For each message, the <code>SecurityEnforcer</code> ensures that the correct
 * scheme has been applied as specified by <code>SecuritySchemeSettings</code>.
 * On incoming messages it ensures that only messages that are approved are 
 * passed up, whereas on outgoing messages it ensures that all messages
 * comply with the settings.
 * <p>
 * IMPLEMENTATION NOTE: All security schemes for incoming and outgoing messages
 * are managed by a single <code>SecurityEnforcer</code>.  The coder of the 
 * <code>SecurityScheme</code> needs to ensure that thread safety is guaranteed
 * for the incoming and outgoing message threads independently (but not jointly).
 *
 */
public abstract class SecurityEnforcer implements MessageBridge {

    private static final SecurityConstants SC = new SecurityConstants();
    private IncomingMessageReceiver imr;
    private OutgoingMessageReceiver omr;
    private boolean started;
    protected SecuritySchemeSettings settings;
    
    protected SecurityEnforcer(IncomingMessageReceiver imr, 
            OutgoingMessageReceiver omr,
            SecuritySchemeSettings settings) {
        this.imr = imr;
        this.omr = omr;
        this.started = false;
        this.settings = settings;
    }
    
    // interface 
    public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
        this.omr = omr;
    }

    // interface 
    public void setIncomingMessageReceiver(IncomingMessageReceiver imr) {
        this.imr = imr;
    }

    /**
     * Must be implemented by the <code>SecurityScheme</code>
     * 
     * @return the constant <code>SecurityConstants.SCHEMA_XXX</code>
     * to indicate the schema used by this <code>SecurityScheme</code>
     */
    public abstract byte getSchema();
    
    /**
     * @see net.syralia.edp.common.message.OutgoingMessageReceiver#receiveOutgoingMessage(net.syralia.edp.common.message.Message)
     */
    public void receiveOutgoingMessage(Message message) {
        // An existing "secure" value is kept, so a scheme already chosen above this layer is not
        // overwritten; only messages without one get this enforcer's schema.
        Byte secType = (Byte)message.getParameter("secure");
        if (secType == null) {
            message.setParameter("secure", new Byte(getSchema()));
        }
        omr.receiveOutgoingMessage(message);
    }

    /**
     * @see net.syralia.edp.common.message.IncomingMessageReceiver#receiveIncomingMessage(net.syralia.edp.common.message.Message)
     */
    public void receiveIncomingMessage(Message message) {
        Byte secType = (Byte)message.getParameter("secure");
        if (secType == null) {
            // no security scheme given
            secType = new Byte(SC.schema_CLEAR);
        }
        byte incomingScheme = secType.byteValue();
        boolean appEnforced = settings.isApplicationEnforcedMessagePassingSecurity();
        // With application-enforced security any incoming scheme is let through; otherwise the
        // scheme must equal getSchema() exactly.
        if (! appEnforced && getSchema() != incomingScheme) {
            Log.log(this, "Incoming message is not of the required security. "+
                "The incoming message requires '"+getSchema()+
                "' but '"+incomingScheme+"' was used.", 2,
                8196);
            // A rejected message is never passed up; the peer is told through the outgoing side
            // instead.
            sendViolation();
        } else {
            // The layer above learns through "appEnforced" whether it must check the scheme
            // itself.
            message.setParameter("appEnforced", new Boolean(appEnforced));
            imr.receiveIncomingMessage(message);
        }
    }

    // interface
    public void start() {
        // Repeated calls return at once and do not start the receivers again.
        if (started) {
            return;
        }
        if (imr == null) {
            throw new RuntimeException("The IncomingMessageReceiver must be set"+
            " before Security can be started.");
        }
        if (omr == null) {
            throw new RuntimeException("The OutgoingMessageReceiver must be set"+
            " before Security can be started.");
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
        // The visitor always sees the incoming receiver before the outgoing one.
        visitor.visit(imr);
        visitor.visit(omr);
    }
    
    private void sendViolation() {
        // The single byte is left at zero; the violation is marked only by the "secViolation"
        // parameter.
        byte[] data = new byte[1];
        Message viol = new MessageImpl(data);
        viol.setParameter("secViolation", new Boolean(true));
        omr.receiveOutgoingMessage(viol);
        Log.log(this, "SecurityEnforcer detected security violation", 4, 8192);
    }
}
