/*
 * A security state that hands the received message to Security.checkForm; it is the first state of
 * both server-side crypto receiver machines, and process() returns false.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state checks a received TAP form.
 */
public class CryptoReceiverFormWaiter implements State
{
    private Security security;

    public CryptoReceiverFormWaiter (Security sec) 
    {
        security = sec;
    }

    public void execute(Message msg) 
    {
        security.checkForm(msg);
    }

    public boolean process () 
    {
        return false;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        return "CryptoReceiverFormWaiter";
    }
}
