package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This class notifies the Security destination
 * of the identity of the peer.
 *
 */
public class DestinationNotifier implements State 
{
    private Security security;

    public DestinationNotifier (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // Ignores the message; it is placed after the waiter states that read the peer's identity.
        security.notifyDestination();
    }

    /**
     * Returns true like the other states that only send or notify.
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
        return "DestinationNotifier";
    }
}
