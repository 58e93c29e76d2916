/*
 * Walks a run of consecutive device ids: next holds the id to hand out and left the count still
 * owed, and each nextID returns next and builds its successor by incrementing the bytes from
 * getBytes.
 */
package net.syralia.protocol.common;

import java.util.NoSuchElementException;

import net.syralia.util.lang.ByteUtil;

/**
 * Yields size ids, the first being start, each one more than the one before.
 */
public class CountedDeviceIDIterator implements DeviceIDIterator {

    private DeviceID next;
    private int left;

    public CountedDeviceIDIterator(DeviceID start, int size) {
        this.next = start;
        this.left = size;
    }

    /**
     * @throws RuntimeException when the count is negative.
     */
    public void validate() {
        if (left < 0) {
            throw new RuntimeException("Device id count " + left + " is negative.");
        }
    }

    public boolean hasNext() {
        return left > 0;
    }

    public DeviceIdentifier nextID() {
        // A negative count, which validate rejects, also makes hasNext false and this throw, so a
        // size of -1 yields nothing; with size 2, the third call throws.
        if (left <= 0) {
            throw new NoSuchElementException();
        }
        DeviceID cur = next;
        byte[] bytes = next.getBytes();
        ByteUtil.incrementArray(bytes);
        next = new DeviceID(bytes);
        left--;
        return cur;
    }

    public Object next() {
        return nextID();
    }

    public void remove() {
        throw new UnsupportedOperationException("Remove not supported.");
    }
}
