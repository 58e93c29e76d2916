package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state sends the verifier of the URL
 * this side sent as originator information.
 */
public class URLVerifierSender implements State 
{
    private Security security;

    public URLVerifierSender (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // Ignores the message; the verifier needs both challenges, so it follows the final response.
        security.sendURLVerifier();
    }

    /**
     * Returns true like the other sending states.
     */
    public boolean process () 
    {
        return true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        return "URLVerifierSender";
    }
}
