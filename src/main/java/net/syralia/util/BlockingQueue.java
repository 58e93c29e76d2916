package net.syralia.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue whose readers wait until an object is put.
 */
public class BlockingQueue {

    /**
     * Thrown by get(long) when no object arrives in time.
     */
    public static class TimeoutException extends RuntimeException {
        public TimeoutException(String message) {
            super(message);
        }
    }

    private LinkedList list = new LinkedList();

    public synchronized void put(Object o) {
        list.addLast(o);
        notifyAll();
    }

    /**
     * Waits as long as it takes for an object.
     */
    public Object get() throws InterruptedException {
        return get(Long.MAX_VALUE);
    }

    /**
     * Waits at most timeoutMs milliseconds for an object; Long.MAX_VALUE waits forever.
     * @throws TimeoutException when the time passes with the queue empty.
     */
    public synchronized Object get(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (list.isEmpty()) {
            if (timeoutMs == Long.MAX_VALUE) {
                wait();
            } else {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TimeoutException("No object within " + timeoutMs + " ms.");
                }
                wait(left);
            }
        }
        return list.removeFirst();
    }

    public synchronized int size() {
        return list.size();
    }

    public synchronized boolean isEmpty() {
        return list.isEmpty();
    }
}
