/*
 * Acts as a version handshake stage between an incoming and an outgoing message receiver. Until a
 * version is accepted, each incoming message is checked as a 4-byte version number. An accepted
 * version gets a one-byte reply of 0, sends versionDone to the listeners, and lets later incoming
 * messages pass to imr. A rejected message gets a one-byte reply of 1 and sends versionFailure to
 * the listeners. Outgoing messages always go straight through to omr, and start needs both
 * receivers to be set.
 */
package net.syralia.edp.server;

import java.util.ArrayList;
import java.util.Iterator;

import net.syralia.edp.common.VersionConstants;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageBridge;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

public class Version implements MessageBridge {

    // The message handler that receives the data.
    private IncomingMessageReceiver imr;
    private OutgoingMessageReceiver omr;
    private boolean started;
    /**
     * Guarded by its own monitor for adding and iterating; listeners are never removed.
     */
    private ArrayList listeners = null;
    private int version;
    private boolean versionDefined;
    private boolean versionInvalid;


    private static final VersionConstants VC = new VersionConstants();

    public Version() {
        this(null, null);
    }

    public Version(IncomingMessageReceiver receiver) {
        this(receiver, null);
    }

    public Version(OutgoingMessageReceiver receiver) {
        this(null, receiver);
    }

    public Version(IncomingMessageReceiver imr, OutgoingMessageReceiver omr) {
        this.imr = imr;
        this.omr = omr;
        started = false;
        listeners = new ArrayList();
        versionDefined = false;
        versionInvalid = false;
    }

    /**
     * Adds to the list just as addVersionListener does, so listeners added earlier stay
     * registered.
     */
    public void setVersionListener(VersionListener vl) {
        synchronized (listeners) {
            listeners.add(vl);
        }
    }

    public void addVersionListener(VersionListener vl) {
        synchronized (listeners) {
            listeners.add(vl);
        }
    }

    // implementation of the MessageBridge interface.

    public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
        this.omr = omr;
    }

    public void setIncomingMessageReceiver(IncomingMessageReceiver imr) {
        this.imr = imr;
    }

    /**
     * Skips the version check entirely, and needs omr to be set.
     */
    public void receiveOutgoingMessage(Message msg) {
        omr.receiveOutgoingMessage(msg);
    }



    /**
     * Synchronized so that two threads cannot both handle the first message. A rejected version
     * leaves versionDefined false, so the next message is checked again as a version rather than
     * forwarded.
     */
    public synchronized void receiveIncomingMessage(Message msg) {
        if (!versionDefined) {
            byte[] data = msg.getData();
            // The first message must carry exactly the 4-byte version.
            if (data.length != 4) {
                Log.log(this, "No version in received message.", 4, 8708);
                handleVersionERR();
                return;
            }
            handleVersion(data);
        } else {
            if(!versionInvalid) {
                imr.receiveIncomingMessage(msg);
            }
        }
    }

    private void handleVersion(byte[] data) {
        version = ByteUtil.getMultiByte(data, 0, 4);
        // The bounds are inclusive: 256 and 288 are accepted, while 255 and 289 are rejected.
        if (versionSupported(version)) {
            handleVersionOK();
        } else {
            handleVersionERR();
        }
    }

    private void handleVersionOK() {
        Log.log(this, "Version is "+version+".", 1, 8260);
        this.versionDefined = true;
        // An earlier rejected version no longer holds back the messages that follow.
        this.versionInvalid = false;
        sendVersionOK();
        // The size is read outside the lock, so a listener being added at that moment may miss
        // this notification.
        if (listeners.size() > 0) {
            synchronized (listeners) {
                for (Iterator it = listeners.iterator(); it.hasNext();) {
                    VersionListener vl = (VersionListener) it.next();
                    vl.versionDone(version);
                }
            }
        }
    }

    private void handleVersionERR() {
        Log.log(this, "Illegal version " + version + " in received message.", 4, 8708);
        versionInvalid = true;
        sendVersionERR();
        if (listeners.size() > 0) {
            synchronized (listeners) {
                for (Iterator it = listeners.iterator(); it.hasNext();) {
                    VersionListener vl = (VersionListener) it.next();
                    vl.versionFailure();
                }
            }
        }
    }

    private boolean versionSupported(int version) {
        return version >= 256 && version <= 288;
    }

    private void sendVersionOK() {
        byte[] data = new byte[1];
        // The status byte is 0 for an accepted version; sendVersionERR writes 1.
        ByteUtil.setMultiByte(data, 0, 1, 0);
        MessageImpl m = new MessageImpl(data);
        omr.receiveOutgoingMessage(m);
    }

    private void sendVersionERR() {
        byte[] data = new byte[1];

        ByteUtil.setMultiByte(data, 0, 1, 1);
        MessageImpl m = new MessageImpl(data);

        Log.log(this, "Version Error", 1, 8708);
        omr.receiveOutgoingMessage(m);
    }

    /**
     * Calling start again does nothing. Both receivers are checked before any state changes, so a
     * failed start can be retried after setting them.
     */
    public void start() {
        if (started) {
            return;
        }
        if (imr == null) {
            throw new RuntimeException("The IncomingMessageReceiver must be set before Version can be started.");
        }
        if (omr == null) {
            throw new RuntimeException("The OutgoingMessageReceiver must be set before Version can be started.");
        }
        started = true;
        imr.start();
        omr.start();
    }

    /**
     * Does nothing, so the started flag stays set and start cannot restart anything.
     */
    public void stop() { // unsupported operation
    }

    /**
     * Visits imr first and then omr, passing whatever is set, including null.
     */
    public void apply(ReceiverVisitor f) {
        f.visit(imr);
        f.visit(omr);
    }
}
