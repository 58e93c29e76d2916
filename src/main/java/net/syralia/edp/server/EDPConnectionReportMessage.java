package net.syralia.edp.server;

import net.syralia.edp.common.ConnectionReportMessage;
import net.syralia.protocol.server.ConnectionReport;

/**
 * The connection report of an EDP connection, begun from the report the device sent.
 */
public class EDPConnectionReportMessage extends ConnectionReport
{
    /**
     * @return a report holding the address the device reported as "reportedaddress", when it
     * reported one.
     */
    public static ConnectionReport create(ConnectionReportMessage cram)
    {
        ConnectionReport report = new EDPConnectionReportMessage();
        if (cram.getIPAddress() != null)
            report.setProperty("reportedaddress", cram.getIPAddress());
        return report;
    }
}
