package net.syralia.edp.common.security;

import java.util.ArrayList;

import net.syralia.edp.common.message.Message;
import net.syralia.util.log.Log;

/**
 * Runs the states of one security handshake in the order they were added.
 * <p>
 * A waiting state consumes the next peer message; the acting states after it run at once with
 * that same message. The last state (PayloadWaiter) stays current for every later message. A
 * state that finds the handshake broken throws SecurityException, which ends the connection
 * with a fatal violation; SecurityFailed then freezes the machine.
 */
public class StateMachine
{
    private String name;
    private Security security;
    private ArrayList states;
    private int current;
    private boolean frozen;

    public StateMachine (String name, Security sec)
    {
        this.name = name;
        security = sec;
        states = new ArrayList();
        current = 0;
        frozen = false;
    }

    public void add (State state)
    {
        states.add(state);
    }

    /**
     * Runs the acting states at the head of the machine, as a client does with its form.
     */
    public synchronized void start ()
    {
        if (((State)states.get(0)).process())
        {
            run(null);
        }
    }

    /**
     * Hands a peer message to the current state.
     */
    public synchronized void receive (Message message)
    {
        run(message);
    }

    /**
     * Enters SecurityFailed, which freezes the machine in its current state.
     */
    public synchronized void fail ()
    {
        Log.log(this, name + " failed in state " + states.get(current), 4, 8192);
        new SecurityFailed(security).execute(null);
    }

    synchronized void freeze ()
    {
        frozen = true;
    }

    private void run (Message message)
    {
        State state = (State)states.get(current);
        while (true)
        {
            Log.log(this, name + ": " + state, 1, 8192);
            try
            {
                state.execute(message);
            }
            catch (SecurityException e)
            {
                Log.log(this, name + ": " + state + " failed: " + e.getMessage(), 4, 8192);
                security.violation(true);
            }
            if (frozen || current == states.size() - 1)
            {
                return;
            }
            current++;
            state = (State)states.get(current);
            if (!state.process())
            {
                return;
            }
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString ()
    {
        return name;
    }
}
