package net.syralia.edp.server;

import net.syralia.edp.common.ConnectionReportMessage;

/**
 * Hears the connection report the device sends.
 */
public interface ConnectionReportListener {

    void connectionReportArrived(ConnectionReportMessage cram);
}
