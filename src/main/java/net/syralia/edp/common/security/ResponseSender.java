/*
 * A security state that passes the received message to Security.sendResponse; it follows
 * ChallengeWaiter in server crypto machines, and process() returns true.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state sends the Response to the initiator.
 */
public class ResponseSender implements State 
{
    private Security security;

    public ResponseSender (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        security.sendResponse(message);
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
        return "ResponseSender";
    }
}
