package net.syralia.edp.common;

import net.syralia.util.net.IPAddress;

/**
 * The connection report a device sends: the IP address the device says it has.
 */
public class ConnectionReportMessage
{
    /** Null until set; an empty report has no address. */
    private IPAddress ipAddress = null;

    public IPAddress getIPAddress()
    {
        return ipAddress;
    }

    public void setIPAddress(IPAddress ipAddress)
    {
        this.ipAddress = ipAddress;
    }
}
