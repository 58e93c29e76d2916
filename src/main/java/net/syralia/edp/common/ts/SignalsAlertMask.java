package net.syralia.edp.common.ts;

/**
 * The serial signal lines whose changes the device reports in a {@link SignalsAlert}. Signal line n
 * is bit n of the mask.
 */
public class SignalsAlertMask {

    private int mask;


    public SignalsAlertMask(int mask) {
        this.mask = mask;
    }


    public int getMask() {
        return mask;
    }
}
