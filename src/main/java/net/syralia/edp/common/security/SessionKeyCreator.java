package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state derives the session key
 * from the shared secret and both challenges.
 */
public class SessionKeyCreator implements State 
{
    private Security security;

    public SessionKeyCreator (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // Ignores the message; it runs once both challenges are known.
        security.createSessionKey();
    }

    /**
     * Returns true like the other states that act without a peer message.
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
        return "SessionKeyCreator";
    }
}
