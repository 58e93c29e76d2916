package net.syralia.edp.server;

/**
 * Hears that the device has sent its redirect report.
 */
public interface RedirectReportListener {

    void redirectReportArrived();
}
