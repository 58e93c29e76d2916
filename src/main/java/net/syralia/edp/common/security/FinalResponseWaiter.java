package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state waits for the Response
 * to the challenge.  The final Response.
 */
public class FinalResponseWaiter implements State 
{
    private Security security;

    public FinalResponseWaiter (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // Follows ResponseSender in every server machine that uses it.
        security.checkFinalResponse(message);
    }

    /**
     * Returns false like the other states that wait on a peer message.
     */
    public boolean process () 
    {
        return false;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        return "FinalResponseWaiter";
    }
}
