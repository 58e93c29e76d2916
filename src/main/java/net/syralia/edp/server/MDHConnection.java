/*
 * MDHConnection is a server-side transport that queues outgoing messages and hands them out one at
 * a time from getOutgoingMessage, which blocks on the queue's monitor until a message, a
 * keep-alive tick or a stop arrives. Incoming messages are passed straight to the receiver set
 * through the constructor or setIncomingMessageReceiver, and start refuses to run without one.
 * Transmit and receive keep-alive timers are registered with TransportTimersHandler: a transmit
 * expiry (wakeupTx) makes the waiting sender return an empty keep-alive message, while a receive
 * expiry (wakeupRx) stops the connection. stop wakes every blocked sender and receive caller,
 * tells the device protocol the transport closed and removes the connection from MDHConnections.
 */
package net.syralia.edp.server;

import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;

import net.syralia.edp.common.MDHSequence;
import net.syralia.edp.common.Transport;
import net.syralia.edp.common.TransportTimersHandler;
import net.syralia.edp.common.TransportWriteErrorListener;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.util.log.Log;
import net.syralia.util.log.ThreadLogInfo;

public class MDHConnection
    implements
        Transport,
        IncomingMessageReceiver,
        TimedConnection {

    /**
     * The receive timeout is keepAliveRx multiplied by this factor, so a peer may miss that many
     * keep-alive intervals before the connection is dropped.
     */
    public static final int KEEP_ALIVE_WAIT_DEFAULT = 2;
    public static final int KEEP_ALIVE_WAIT_MIN = 2;
    private IncomingMessageReceiver imr;
    /**
     * Guarded by its own monitor, which is also the wait/notify object for getOutgoingMessage,
     * receiveOutgoingMessage, wakeupTx and stopInternal.
     */
    private LinkedList outgoingMessages;
    private boolean started;
    private boolean stopped = false;
    private String id;
    private DeviceProtocol deviceProtocol;
    /**
     * Keep-alive intervals in seconds; zero, the default, disables the matching timer in the reset
     * and stop methods.
     */
    private int keepAliveRx = 0;
    private int keepAliveTx = 0;
    private int keepAliveWait = KEEP_ALIVE_WAIT_DEFAULT;
    /**
     * Absolute expiry times in epoch milliseconds, computed by resetTimerRx and resetTimerTx and
     * read through the getters.
     */
    private long expiresRx = 0;
    private long expiresTx = 0;
    private Date lastRxTime = null;
    private Date lastTxTime = null;
    private boolean lastRxKa = false;
    private boolean lastTxKa = false;
    /**
     * Set by wakeupTx and cleared by getOutgoingMessage when it turns the expiry into an empty
     * keep-alive message.
     */
    private boolean expiredTx = false;
    private boolean expiredRx = false;
    private MDHSequence seqRx = new MDHSequence();
    private MDHSequence seqTx = new MDHSequence();
    private Message lastMessage = null;
    private ThreadLogInfo threadLogInfo = null;
    private int version = 0;
    private String remoteAddr = "";
    private String viaHeader = "";
    /**
     * Coordinate successive callers of getOutgoingMessage: txWait marks a caller inside the wait
     * loop and txClose asks that caller to leave.
     */
    private volatile boolean txWait = false;
    private volatile boolean txClose = false;
    private boolean persistentConnection = false;
    private int txThreadNumber = 0;

    /*
     * Sets the receiver of the incoming messages to null. The method
     * receiveIncomingMessage shouldn't be called on this object until a
     * receiver has been set.
     */
    public MDHConnection() {
        // start throws until a receiver is set, and receiveIncomingMessage needs one before it is
        // called.
        this(null);
    }

    public MDHConnection(IncomingMessageReceiver imr) {
        this.imr = imr;
        this.outgoingMessages = new LinkedList();
        started = false;
    }

    /**
     * Connect the MDH connection. Not supported; always throws.
     */
    public void connect(ConnectionProperties cp) throws Exception {
        throw new RuntimeException("MDH does not support server initiated connections");
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getID() {
        return this.id;
    }

    public void setDeviceProtocol(DeviceProtocol deviceProtocol) {
        this.deviceProtocol = deviceProtocol;
    }

    public DeviceProtocol getDeviceProtocol() {
        return this.deviceProtocol;
    }

    //
    // This is the functionality provided by the Transport interface.
    //

    /**
     * Sets the IncomingMessageReceiver to receive incoming messages.
     *
     * @param imr
     *            The IncomingMessageReceiver to receive the messages.
     */
    public void setIncomingMessageReceiver(
        IncomingMessageReceiver imr) {
        this.imr = imr;
    }

    /**
     * @see IncomingMessageReceiver#receiveIncomingMessage (Message)
     */
    public void receiveIncomingMessage(Message message) {
        // With no receiver set this throws NullPointerException.
        imr.receiveIncomingMessage(message);
    }

    /**
     * Adds the given message to the outgoingMessages queue.
     */
    public void receiveOutgoingMessage(Message message) {

        synchronized (this.outgoingMessages) {
            this.outgoingMessages.addLast(message);
            // Wakes a getOutgoingMessage caller blocked on the empty queue so it can take this
            // message.
            outgoingMessages.notifyAll();
        }
    }

    /**
     * Returns the next outgoing message, an empty keep-alive message when
     * the transmit timer expired, or null once the connection is stopped
     * or closed by another waiting caller.
     */
    public Message getOutgoingMessage() {

        Message outMessage = null;
        boolean emptyQueue = true;

        // A new caller takes over from any caller still in the loop below. txClose makes the old
        // caller's loop exit with null once it is woken, and this caller polls every 100 ms until
        // the old caller has returned.
        txClose = true;
        while (txWait) {
            synchronized (outgoingMessages) {
                outgoingMessages.notifyAll();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        // Cleared only after the old caller has gone, so this caller's own loop can run. txWait
        // stays set until this caller returns.
        txClose = false;
        txWait = true;

        // Only an empty queue starts the transmit timer, since a queued message is returned at
        // once and would stop the timer again.
        synchronized (outgoingMessages) {
            emptyQueue = outgoingMessages.isEmpty();
        }

        if (!stopped && emptyQueue) {
            resetTimerTx();
        }

        while ((!stopped) && (!txClose)) {

            synchronized (outgoingMessages) {
                if (outgoingMessages.isEmpty()) {
                    try {
                        // Released by receiveOutgoingMessage, wakeupTx, stopInternal or a newer
                        // getOutgoingMessage caller; after an interrupt the loop logs and
                        // re-checks its conditions.
                        outgoingMessages.wait();
                    } catch (InterruptedException e) {
                        Log.log(
                            this,
                            "Interrupted exception: " + e.getMessage(),
                            4,
                            2564);
                    }
                } else {
                    outMessage =
                        (Message) outgoingMessages.removeFirst();
                }
            }
            if (outMessage != null) {
                // A real message counts as traffic, so the pending keep-alive timer is cancelled;
                // the caller's next call restarts it if the queue is then empty.
                stopTimerTx();
                lastTxTime = new Date();
                setLastTxKa(false);
                txWait = false;
                return outMessage;
            }

            // Checked after the queue so a queued message always wins over a keep-alive; the empty
            // MessageImpl is what gets sent as the keep-alive.
            if ((!stopped) && (expiredTx)) {
                expiredTx = false;
                lastTxTime = new Date();
                setLastTxKa(true);
                txWait = false;
                return new MessageImpl();
            }

        }

        // Reached when the connection is stopped or a newer caller set txClose.
        txWait = false;
        return null;
    }

    /**
     * Not supported; does nothing.
     */
    public void addWriteErrorListener(
        TransportWriteErrorListener listener) {
        return;
    }

    /**
     * Not supported; does nothing.
     */
    public void removeWriteErrorListener(
        TransportWriteErrorListener listener) {
        return;
    }

    /**
     * @see Transport#start()
     */
    public void start() {
        if (started)
            return;
        if (imr == null)
            throw new RuntimeException(
                "The IncomingMessageReceiver must be set before the "
                    + "MDH protocol can run.");
        started = true;
        imr.start();
    }

    private void stopInternal() {

        // Both timers are removed from the timers handler before the waiting threads are woken.
        stopTimerTx();
        stopTimerRx();

        synchronized (outgoingMessages) {
            stopped = true;
            // wake up any waiting threads
            outgoingMessages.notifyAll();
        }

        synchronized (this) {
            // Releases threads parked in receive(true), which then throw EOFException.
            notifyAll();
        }
    }

    /**
     * @see Transport#stop()
     */
    public void stop() {

        if (MDHServlet.debug) {
            Log.log(
                this,
                "Stopping MDHConnection ID=" + id + ", t= "
                    + new Date().getTime());
        }
        stopInternal();
        // The device protocol must have been set before stop, or this throws NullPointerException.
        getDeviceProtocol().transportClosed();
        MDHConnections.getInstance().removeConnection(getID());

    }

    /**
     * @see Transport#apply(ReceiverVisitor)
     */
    public void apply(ReceiverVisitor visitor) {
        visitor.visit(imr);
    }

    /**
     * @see Transport#receive(boolean)
     */
    public void receive(boolean blocking) throws IOException {
        // A blocking receive only parks the caller until the connection stops and then ends it
        // with EOFException; a non-blocking receive is rejected at once.
        if (blocking) {
            synchronized (this) {
                while (!stopped) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
                throw new EOFException();
            }
        } else
            throw new IOException("MDH doesn't support receive");
    }

    public void wakeupTx() {

        // The flag is set before the notify so the woken sender sees the expiry when it re-checks
        // expiredTx.
        expiredTx = true;
        synchronized (outgoingMessages) {
            outgoingMessages.notifyAll();
        }

    }

    public void wakeupRx() {

        Log.log(
            this,
            "MDH connection terminated due to lack of keep-alives.",
            2,
            2564,
            threadLogInfo);

        // A missed receive deadline shuts the whole connection down through the same path as an
        // explicit stop.
        stop();

    }

    public void resetTimerTx() {

        if (keepAliveTx > 0) {
            // For example keepAliveTx of 30 gives an expiry 30000 ms from now.
            expiresTx = (new Date()).getTime() + keepAliveTx * 1000;
            TransportTimersHandler.getInstance().resetTx(this);
        }

    }

    public void resetTimerRx() {

        // The last receive time is recorded even when receive keep-alives are disabled.
        lastRxTime = new Date();

        if (keepAliveRx > 0) {
            // For example keepAliveRx of 30 with keepAliveWait of 2 gives an expiry 60000 ms after
            // this receive, so one missed keep-alive is tolerated.
            expiresRx =
                (lastRxTime).getTime() + keepAliveRx * keepAliveWait
                    * 1000;
            TransportTimersHandler.getInstance().resetRx(this);
        }

    }

    public void stopTimerTx() {
        if (keepAliveTx > 0) {
            TransportTimersHandler.getInstance().removeTx(this);
        }
    }

    public void stopTimerRx() {
        if (keepAliveRx > 0) {
            TransportTimersHandler.getInstance().removeRx(this);
        }
    }

    public Date getLastRxTime() {
        return lastRxTime;
    }

    public Date getLastTxTime() {
        return lastTxTime;
    }

    public String toString() {
        return "MDH (id " + id + ")";
    }

    public MDHSequence getSeqRx() {
        return seqRx;
    }

    public MDHSequence getSeqTx() {
        return seqTx;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getKeepAliveRx() {
        return keepAliveRx;
    }

    public int getKeepAliveTx() {
        return keepAliveTx;
    }

    public int getKeepAliveWait() {
        return keepAliveWait;
    }

    public void setKeepAliveRx(int keepAliveRx) {
        this.keepAliveRx = keepAliveRx;
    }

    public void setKeepAliveTx(int keepAliveTx) {
        this.keepAliveTx = keepAliveTx;
    }

    public void setKeepAliveWait(int keepAliveWait) {
        // Values below the minimum are ignored silently, so setKeepAliveWait(1) leaves the
        // previous factor, by default 2, in place.
        if (keepAliveWait >= KEEP_ALIVE_WAIT_MIN)
            this.keepAliveWait = keepAliveWait;
    }

    public boolean hasKeepAlives() {
        // Only the receive interval counts; a connection with transmit keep-alives alone reports
        // false.
        return keepAliveRx > 0;
    }

    public boolean isInitialized() {
        // A stopped connection counts as initialized even without a receiver.
        return ((imr != null) || stopped);
    }

    public ThreadLogInfo getThreadLogInfo() {
        return threadLogInfo;
    }

    public void setThreadLogInfo(ThreadLogInfo threadLogInfo) {
        this.threadLogInfo = threadLogInfo;
    }

    public long getExpiresRx() {
        return expiresRx;
    }

    public long getExpiresTx() {
        return expiresTx;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getViaHeader() {
        return viaHeader;
    }

    public void setViaHeader(String viaHeader) {
        this.viaHeader = viaHeader;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public boolean isPersistentConnection() {
        return persistentConnection;
    }

    public void setPersistentConnection(boolean persistentConnection) {
        this.persistentConnection = persistentConnection;
    }

    public int getTxThreadNumber() {
        return txThreadNumber;
    }

    public void setTxThreadNumber(int txThreadNumber) {
        this.txThreadNumber = txThreadNumber;
    }

    public boolean isLastRxKa() {
        return lastRxKa;
    }

    public void setLastRxKa(boolean lastRxKa) {
        this.lastRxKa = lastRxKa;
    }

    public boolean isLastTxKa() {
        return lastTxKa;
    }

    public void setLastTxKa(boolean lastTxKa) {
        this.lastTxKa = lastTxKa;
    }
}
