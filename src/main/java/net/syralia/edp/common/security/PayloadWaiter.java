package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state waits for paylaods and
 * hands them to Security for processing.
 */
public class PayloadWaiter implements State 
{
    private Security security;

    public PayloadWaiter (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // This is the last state of every machine; each payload is passed to Security.
        security.processIncomingMessage(message);
    }

    public boolean process () 
    {
        // Returns false like the other states that consume a peer message.
        return false;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        return "PayloadWaiter";
    }
}
