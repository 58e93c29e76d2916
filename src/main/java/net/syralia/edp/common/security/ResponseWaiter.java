package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state waits for the Response
 * from the peer and checks it.
 */
public class ResponseWaiter implements State 
{
    private Security security;

    public ResponseWaiter (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // Follows ChallengeSender in every client machine that uses it.
        security.checkResponse(message);
    }

    public boolean process () 
    {
        // Returns false like the other states that wait on a peer message.
        return false;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        return "ResponseWaiter";
    }
}
