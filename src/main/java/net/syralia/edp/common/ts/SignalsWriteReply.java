package net.syralia.edp.common.ts;

/**
 * The device's answer to a signals write: the state of its serial signal lines after the write,
 * line n in bit n.
 */
public class SignalsWriteReply {

    private int signals;


    public SignalsWriteReply(int signals) {
        this.signals = signals;
    }


    public int getSignals() {
        return signals;
    }
}
