package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state checks the form of a client that uses simple ID verification,
 * when this side originates the identity.
 */
public class SimpleOriginatorFormWaiter implements State 
{
    private Security security;

    public SimpleOriginatorFormWaiter (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // The same checkForm call as SimpleReceiverFormWaiter; only the machine it sits in differs.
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
        return "SimpleOriginatorFormWaiter";
    }
}
