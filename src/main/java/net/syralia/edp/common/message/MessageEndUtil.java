package net.syralia.edp.common.message;

/**
 * Joins the layers of a message stack.
 */
public class MessageEndUtil {

    /**
     * Puts upper on top of lower: upper sends its outgoing messages to lower, and lower passes
     * its incoming messages up to upper.
     */
    public static void attach(IncomingMessageEnd upper, OutgoingMessageEnd lower) {
        upper.setOutgoingMessageReceiver(lower);
        lower.setIncomingMessageReceiver(upper);
    }
}
