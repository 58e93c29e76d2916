package net.syralia.edp.common;

import java.util.LinkedList;

import net.syralia.edp.server.TimedConnection;

/**
 * Singleton to aggregate the timers used by all instances of Transport.
 * <p>
 * Having all these threads potentially waiting on the same lock seems
 * highly undesirable for performance reasons.  The singleton forces
 * transport timers to be aggregated and processed by a single thread
 * that handles both the Rx and the Tx timers.
 * <p>
 * Updates to the Tx/Rx lists should only be performed in synchronised
 * blocks to guarantee coherence.
 * 
 *
 */
public class TransportTimersHandler {

    private final static int INTERVAL = 1000;
    private final static String THREAD_NAME = "KeepAliveTimers";

    private LinkedList listRx = null;
    private LinkedList listTx = null;
    private boolean stopped = false;
    private Thread thread = null;
    private static TransportTimersHandler instance = null;

    private TransportTimersHandler() {
        listRx = new LinkedList();
        listTx = new LinkedList();
        stopped = false;
        startThread();
    }
    
    /**
     * The lock is on the class, so only one instance is created. Creating it also starts the timer
     * thread.
     */
    synchronized public static TransportTimersHandler getInstance() {
        if (instance == null) {
            instance = new TransportTimersHandler();
        }
        return instance;
    }
    
    /**
     * Inserts the connection into the Tx list, ordered by Tx expiry time.
     * 
     * @param con
     */
    synchronized public void addTx(TimedConnection con) { 
        // The search runs from the tail and inserts after the last entry whose expiry is less than
        // or equal to the new one, so equal expiries stay in insertion order. Example: with
        // [100,200,300], a new 200 goes to index 2; if every entry expires later, or the list is
        // empty, idx stays 0.
        int idx = 0;
        for (int i = listTx.size()-1; i >= 0; i--) {
            TimedConnection c = (TimedConnection)listTx.get(i);
            if (c.getExpiresTx() <= con.getExpiresTx()) {
                idx = i+1;
                break;
            }
        }
        listTx.add(idx, con);
    }
    
    synchronized public void resetTx(TimedConnection con) { 
        // The expiry may have changed, so the entry is removed and re-inserted to keep the list
        // sorted.
        listTx.remove(con);
        addTx(con);
    }
    
    synchronized public void removeTx(TimedConnection con) { 
        listTx.remove(con);
    }
    
    /**
     * Inserts the connection into the Rx list, ordered by Rx expiry time.
     * 
     * @param con
     */
    synchronized public void addRx(TimedConnection con) { 
        int idx = 0;
        for (int i = listRx.size()-1; i >= 0; i--) {
        	TimedConnection c = (TimedConnection)listRx.get(i);
            if (c.getExpiresRx() <= con.getExpiresRx()) {
                idx = i+1;
                break;
            }
        }
        listRx.add(idx, con);
    }
    
    synchronized public void resetRx(TimedConnection con) { 
        listRx.remove(con);
        addRx(con);
    }
    
    synchronized public void removeRx(TimedConnection con) { 
        listRx.remove(con);
    }
    
    public void stop() {
        stopped = true;
        if (thread != null) {
            // The interrupt cuts the current sleep short, so the loop sees stopped without waiting
            // out the interval.
            thread.interrupt();
        }
    }
    
    /**
     * If the timers have already been stopped, this 
     * will start the timer thread running again.
     */
    synchronized public void restart() {
        if (stopped) {
            stopped = false;
            startThread();
        }
    }
    
    private void startThread() {
        thread = new Thread(new Runnable() {
            public void run() {
                processTimers();
            }
        }, THREAD_NAME);
        thread.start();
        
    }
    
    private void processTimers() {
        boolean more = false;
        long now = System.currentTimeMillis();
        long then = 0;
        while (!stopped) {
            // Sleep until one interval has passed
            then = now+INTERVAL;
            try {
                // An early wake sleeps again for the remainder. An interrupt leaves the sleep
                // loop, and the timers are processed at once.
                do {
                    Thread.sleep(then - now);
                    now = System.currentTimeMillis();
                } while (now <= then);
            } catch (InterruptedException ie) {
                // ignore
            }

            // Expired head entries are removed one at a time against a single now; an entry
            // expiring exactly at now waits for the next tick. Removed connections are no longer
            // timed unless they are added again. wakeupTx runs outside the lock, so other threads
            // can update the lists meanwhile.
            do {
                TimedConnection con = null;
                synchronized(this) {
                    if (listTx.size() > 0) {
                        con = (TimedConnection)listTx.getFirst();
                    }
                    if (con != null && now > con.getExpiresTx()) {
                        listTx.remove(con);
                        more = true;
                    } else {
                        con = null;
                        more = false;
                    }
                }
                if (con != null) {
                    con.wakeupTx();
                }
            } while (more);
            // Rx timers are handled only after all expired Tx timers.
            do {
                TimedConnection con = null;
                synchronized(this) {
                    if (listRx.size() > 0) {
                        con = (TimedConnection)listRx.getFirst();
                    }
                    if (con != null && now > con.getExpiresRx()) {
                        listRx.remove(con);
                        more = true;
                    } else {
                        con = null;
                        more = false;
                    }
                }
                if (con != null) {
                    con.wakeupRx();
                }
            } while (more);
        }
    }
}
