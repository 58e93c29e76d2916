package net.syralia.edp.common.ts;

/**
 * A break on the serial line: the line held in the break state for a time.
 */
public class Break {

    private int duration;


    /**
     * @param duration  The length of the break in milliseconds, 0 to 65535.
     */
    public Break(int duration) {
        this.duration = duration;
    }


    /**
     * @return The length of the break in milliseconds.
     */
    public int getDuration() {
        return duration;
    }
}
