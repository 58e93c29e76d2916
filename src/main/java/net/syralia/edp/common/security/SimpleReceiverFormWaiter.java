package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state checks the form of a client that uses simple ID verification.
 */
public class SimpleReceiverFormWaiter implements State 
{
    private Security security;

    public SimpleReceiverFormWaiter (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // The same checkForm call as the crypto form waiters; only the machine it sits in differs.
        security.checkForm(message);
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
        return "SimpleReceiverFormWaiter";
    }
}
