/*
 * A security state that ignores the message it is given and has Security send a challenge;
 * process() returns true, as other sending states' do.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state sends a challenge.
 */
public class ChallengeSender  implements State
{
    private Security security;

    public ChallengeSender (Security sec) 
    {
        security = sec;
    }

  public void execute(Message message) {
        security.sendChallenge();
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
        return "ChallengeSender";
    }
}
