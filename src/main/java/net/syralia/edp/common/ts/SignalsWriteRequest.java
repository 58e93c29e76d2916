package net.syralia.edp.common.ts;

/**
 * A request to set serial signal lines. Signal line n is bit n of the mask and of the values.
 */
public class SignalsWriteRequest {

    private int mask;
    private int values;


    /**
     * @param mask    The lines to set; the other lines keep their state.
     * @param values  The new states of the lines in the mask.
     */
    public SignalsWriteRequest(int mask, int values) {
        this.mask = mask;
        this.values = values;
    }


    public int getMask() {
        return mask;
    }


    public int getValues() {
        return values;
    }
}
