/*
 * Counts the bytes carried in and out of one connection, starting at zero or given totals. Every
 * read and increment is synchronized, so transport threads and a reporting thread can share one
 * instance.
 */
package net.syralia.protocol.server;

/**
 * The bytes that have crossed one connection in each direction.
 */
public class TrafficReport {

    private int bytesIn;
    private int bytesOut;

    public TrafficReport() {
        this(0, 0);
    }

    public TrafficReport(int bytesIn, int bytesOut) {
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
    }

    public synchronized void incBytesIn(int n) {
        bytesIn += n;
    }

    public synchronized void incBytesOut(int n) {
        bytesOut += n;
    }

    public synchronized int getBytesIn() {
        return bytesIn;
    }

    public synchronized int getBytesOut() {
        return bytesOut;
    }
}
