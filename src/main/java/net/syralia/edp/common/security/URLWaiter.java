package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state waits for the peer's destination URL.
 */
public class URLWaiter implements State 
{
    private Security security;

    public URLWaiter (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // Follows DeviceIDWaiter; the URL is the second half of the originator information.
        security.checkURL(message);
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
        return "URLWaiter";
    }
}
