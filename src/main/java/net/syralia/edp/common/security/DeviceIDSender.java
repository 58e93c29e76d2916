/*
 * A security state that ignores its message and asks Security to send the device ID; it follows
 * FormSender in client V3 machines, and process() returns true.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state sends the client's identity. 
 */
public class DeviceIDSender   implements State 
{
    private Security security;

    public DeviceIDSender (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        security.sendDeviceID();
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
        return "DeviceIDSender";
    }
}
