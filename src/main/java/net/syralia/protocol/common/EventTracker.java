package net.syralia.protocol.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Records the events of one connection in order, for a timing dump.
 */
public class EventTracker {

    private List events = new ArrayList();

    public synchronized void add(ProtocolEvent event) {
        events.add(event);
    }

    /**
     * One line an event, each with the time since the one before.
     */
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        ProtocolEvent prev = null;
        for (Iterator i = events.iterator(); i.hasNext();) {
            ProtocolEvent event = (ProtocolEvent) i.next();
            sb.append(event.toString(prev)).append('\n');
            prev = event;
        }
        return sb.toString();
    }
}
