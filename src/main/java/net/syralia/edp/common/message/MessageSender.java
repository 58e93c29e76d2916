package net.syralia.edp.common.message;

/**
 * A component that can send a message of its own, named by an id.
 */
public interface MessageSender {

    void sendMsg(int msgID);
}
