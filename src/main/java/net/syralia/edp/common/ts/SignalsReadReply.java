package net.syralia.edp.common.ts;

/**
 * The device's answer to a signals read: the state of its serial signal lines, line n in bit n.
 */
public class SignalsReadReply {

    private int signals;


    public SignalsReadReply(int signals) {
        this.signals = signals;
    }


    public int getSignals() {
        return signals;
    }
}
