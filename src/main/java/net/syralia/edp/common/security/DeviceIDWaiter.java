package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state waits for the other side to send their device ID.
 */
public class DeviceIDWaiter implements State 
{
    private Security security;

    public DeviceIDWaiter (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        // Passes the peer's message to Security so the device ID can be checked.
        security.checkDeviceID(message);
    }

    /**
     * Returns false like the other waiting states.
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
        return "DeviceIDWaiter";
    }
}
