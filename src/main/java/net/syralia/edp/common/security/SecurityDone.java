package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state notifies that security
 * has been completed.
 *
 * No more security messages should appear after we get into this state.
 */
public class SecurityDone  implements State 
{
    private Security security;

    public SecurityDone (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // Ignores the message; in every machine this state sits directly before PayloadWaiter.
        security.notifySecurityDone();
    }

    public boolean process () 
    {
        // Returns true like the other states that act without a peer message.
        return true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        return "SecurityDone";
    }
}
