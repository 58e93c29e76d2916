package net.syralia.edp.common.message;

/**
 * A layer of a message stack.
 */
public interface MessageComponent {

    /**
     * Starts this component and the components it passes messages to.
     */
    void start();

    void stop();

    /**
     * Hands the visitor the components this one passes messages to.
     */
    void apply(ReceiverVisitor visitor);
}
