/*
 * Records a named event with the wall-clock time at which it was created. It can print itself with
 * the time elapsed since an earlier event.
 */
package net.syralia.protocol.common;

public class ProtocolEventImpl
    implements ProtocolEvent {

    private String name;
    private long millis;

    public ProtocolEventImpl(String eventName) {
        this.name = eventName;
        this.millis = System.currentTimeMillis();
    }

    public long getMillis() {
        return millis;
    }

    /**
     * For example, with millis 1250 and a previous event at 1000, the result is "1250 -      250
     * [msec] name". With no previous event, a dashed separator line is printed instead.
     */
    public String toString(ProtocolEvent prev) {
        if (prev != null) {
            StringBuilder sb = new StringBuilder("" + (millis - prev.getMillis()));
            pad(sb);
            return millis + " - " + sb + " [msec] " + name;
        }
        else {
            return "------------------------------- " + name;
        }
    }

    public String toString() {
        return name;
    }


    /**
     * Left-pads to at least 8 characters; longer values are kept unchanged.
     */
    private void pad(StringBuilder sb) {
        while (sb.length() < 8) {
            sb.insert(0, " ");
        }
    }


}
