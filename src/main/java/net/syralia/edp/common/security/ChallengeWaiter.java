/*
 * A security state that passes the received message to Security.checkChallenge; process() returns
 * false, as other waiting states' do, while sending states return true.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state checks the
 * challenge from the peer.
 */
public class ChallengeWaiter implements State
{
    private Security security;

    public ChallengeWaiter (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        security.checkChallenge(message);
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
        return "ChallengeWaiter";
    }
}
