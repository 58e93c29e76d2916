/*
 * A security state that, unlike most senders, passes the received message to
 * Security.sendFinalResponse; it follows ResponseWaiter in client crypto machines, and process()
 * returns true.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state sends the final 
 * Response to the initiator.
 */
public class FinalResponseSender implements State 
{
    private Security security;

    public FinalResponseSender (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        security.sendFinalResponse(message);
    }

    public boolean process () 
    {
        return true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        return "FinalResponseSender";
    }
}
