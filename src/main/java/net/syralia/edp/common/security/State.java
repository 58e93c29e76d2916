package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * One step of a security state machine.
 */
public interface State {

    /**
     * Does this step's work; a waiting state gets the peer's message, an acting state the
     * message of the state before it.
     */
    void execute(Message message);

    /**
     * @return true when the state acts at once; false when it waits for the peer's next message.
     */
    boolean process();
}
