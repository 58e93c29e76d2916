/*
 * A security state that ignores its message and asks Security to send originator info; originator
 * machines place it after the form step, and process() returns true.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state sends the
 * originator information.
 */
public class OriginatorInfoSender   implements State 
{
    private Security security;

    public OriginatorInfoSender (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        security.sendOriginatorInfo();
    }

    public boolean process () 
    {
        return true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        return "OriginatorInfoSender";
    }
}
