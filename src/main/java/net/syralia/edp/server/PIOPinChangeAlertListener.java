package net.syralia.edp.server;

/**
 * Hears that pins of the device have changed.
 */
public interface PIOPinChangeAlertListener {

    void pinChanged(PIO pio);
}
