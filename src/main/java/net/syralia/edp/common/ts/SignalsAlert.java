package net.syralia.edp.common.ts;

/**
 * Sent by the device when serial signal lines in its alert mask change. Signal line n is bit n.
 */
public class SignalsAlert {

    private int signals;
    private int changed;


    /**
     * @param signals  The state of all lines after the change.
     * @param changed  The lines of the alert mask that changed.
     */
    public SignalsAlert(int signals, int changed) {
        this.signals = signals;
        this.changed = changed;
    }


    public int getSignals() {
        return signals;
    }


    public int getChanged() {
        return changed;
    }
}
