package net.syralia.edp.common.ts;

/**
 * The line settings of a serial port.
 */
public class Settings {

    private int baudRate;
    private int dataBits;
    private int parity;
    private int stopBits;
    private int flowControl;


    /**
     * @param baudRate     Bits per second.
     * @param dataBits     Data bits per character.
     * @param parity       0 none, 1 odd, 2 even.
     * @param stopBits     Stop bits per character.
     * @param flowControl  0 none, 1 hardware (RTS/CTS), 2 software (XON/XOFF).
     */
    public Settings(int baudRate, int dataBits, int parity, int stopBits, int flowControl) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.parity = parity;
        this.stopBits = stopBits;
        this.flowControl = flowControl;
    }


    public int getBaudRate() {
        return baudRate;
    }


    public int getDataBits() {
        return dataBits;
    }


    public int getParity() {
        return parity;
    }


    public int getStopBits() {
        return stopBits;
    }


    public int getFlowControl() {
        return flowControl;
    }
}
