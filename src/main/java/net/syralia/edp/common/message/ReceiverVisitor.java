package net.syralia.edp.common.message;

/**
 * Visits the components of a message stack; either argument may be null.
 */
public interface ReceiverVisitor {

    void visit(IncomingMessageReceiver imr);

    void visit(OutgoingMessageReceiver omr);
}
