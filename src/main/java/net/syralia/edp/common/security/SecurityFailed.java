/*
 * A security state that asks Security to freeze the state machine, whatever message arrives;
 * process() returns false, as the other waiting states' do.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state handles failure.
 */
public class SecurityFailed  implements State 
{
    private Security security;

    public SecurityFailed (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        security.freezeStateMachine();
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
        return "SecurityFailed";
    }
}
