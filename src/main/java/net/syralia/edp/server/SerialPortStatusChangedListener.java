/*
 * Implementers get one callback for each kind of serial-port message the device sends, with that
 * message as the argument.
 */
package net.syralia.edp.server;

import net.syralia.edp.common.ts.Break;
import net.syralia.edp.common.ts.Settings;
import net.syralia.edp.common.ts.SignalsAlert;
import net.syralia.edp.common.ts.SignalsReadReply;
import net.syralia.edp.common.ts.SignalsWriteReply;

/**
 * Hears the device's replies and alerts about its serial port.
 */
public interface SerialPortStatusChangedListener {

    void breakReceived(Break breakEvent);

    void settingsReadReceived(Settings settings);

    void settingsWriteReceived(Settings settings);

    /**
     * Receives the same Settings type as settingsWriteReceived, so the method called, not the
     * argument, tells a failed write from a successful one.
     */
    void settingsWriteFailed(Settings settings);

    void signalsReadReceived(SignalsReadReply reply);

    void signalsWriteReceived(SignalsWriteReply reply);

    void signalsAlertReceived(SignalsAlert alert);
}
