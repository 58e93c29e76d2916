package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state waits for the URL verifier
 * and checks the URL received earlier against it.
 */
public class URLVerifierWaiter implements State 
{
    private Security security;

    public URLVerifierWaiter (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // Pairs with the peer's URLVerifierSender.
        security.checkURLVerifier(message);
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
        return "URLVerifierWaiter";
    }
}
