package net.syralia.stubs;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.syralia.edp.common.rci.RCIConstants;
import net.syralia.util.ByteBuffer;
import net.syralia.util.lang.ByteUtil;

/**
 * STAND-IN, not part of the server: the facilities of the device stand-in. It answers each
 * facility payload the device receives, from what it receives and its own state, and keeps every
 * payload for tests to take.
 * <ul>
 * <li>Message passing: echoes the message back.</li>
 * <li>Transparent serial: its serial lines are looped back, so written data and breaks come back
 * in. It answers settings and signals reads and writes and keeps the alert mask; a signals write
 * that changes masked lines also sends an alert. A settings write is refused, keeping the current
 * settings, unless the baud rate is above 0, the data bits 5 to 8 and the stop bits 1 or 2.</li>
 * <li>RCI: reassembles and inflates a request and answers {@code <rci_request...>...</rci_request>}
 * with the same text, "rci_request" replaced by "rci_reply"; anything else, or a packet out of
 * sequence, gets client error {@link #CLIENT_ERROR_PARSE}. It answers a capability request with
 * its own capability (zlib).</li>
 * <li>PIO: reads and writes its own pins, and sends an alert when a write changes them.</li>
 * <li>Logging: while enabled, sends one log line for each payload it receives elsewhere.</li>
 * <li>DLOOP: echoes back. LOOP, FT, DDI, CFG: kept only.</li>
 * </ul>
 */
public class DeviceFacilities implements RCIConstants {

    /** Subchannel codes, as in FacilitiesFactory. */
    public static final int PIO = 0x0000;
    public static final int MP = 0x0010;
    public static final int TS = 0x0020;
    public static final int CFG = 0x0040;
    public static final int LOG = 0x0060;
    public static final int DDI = 0x0080;
    public static final int RCI = 0x00A0;
    public static final int FT = 0x00B0;
    public static final int DLOOP = 0xFF00;
    public static final int LOOP = 0xFF01;

    public static final byte CLIENT_ERROR_PARSE = 1;

    private static final int MAX_PACKET = 1500;
    private static final byte OP_CAPABILITY = (byte) 0xB0;

    private Device device;
    /** Every payload received, as {Integer code, byte[] data}, until taken. */
    private LinkedList received = new LinkedList();

    /** Per serial code: {settings (8 bytes), int[] {signals, alert mask}}. */
    private HashMap ports = new HashMap();
    private byte[] pins = new byte[0];
    private boolean logging;
    private byte logScheme;

    private ByteBuffer request;
    private int requestLength;
    private byte requestAlgorithm;
    private boolean holdReplies;
    private LinkedList heldReplies = new LinkedList();

    public DeviceFacilities(Device device) {
        this.device = device;
    }

    /**
     * Called by the device for every facility payload it receives.
     */
    public void handle(int code, byte[] data, byte scheme) {
        synchronized (this) {
            received.add(new Object[] { new Integer(code), data });
            notifyAll();
        }
        if (data.length == 0) {
            return;
        }
        if (code == MP || code == DLOOP) {
            device.send(code, data, scheme);
        } else if (code >= TS && code < TS + 10) {
            serial(code, data, scheme);
        } else if (code == RCI) {
            rci(data, scheme);
        } else if (code == PIO) {
            pio(data, scheme);
        } else if (code == LOG) {
            logging = data[0] == 1;
            logScheme = scheme;
            return;
        }
        if (logging) {
            String line = "received " + data.length + " bytes on 0x" + Integer.toHexString(code)
                + ", opcode " + data[0];
            device.send(LOG, line.getBytes(StandardCharsets.US_ASCII), logScheme);
        }
    }

    /**
     * Waits at most timeoutMs for a payload received on the code and takes the first one.
     * @return the payload, or null when none came in time.
     */
    public synchronized byte[] take(int code, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Iterator i = received.iterator(); i.hasNext();) {
                Object[] entry = (Object[]) i.next();
                if (((Integer) entry[0]).intValue() == code) {
                    i.remove();
                    return (byte[]) entry[1];
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /**
     * Sends an RCI capability request listing what the device can inflate.
     */
    public void sendCapabilityRequest() {
        device.send(RCI, new byte[] { OP_CAPABILITY, 1, 1, COMPRESSION_ZLIB });
    }

    /**
     * While on, RCI answers are kept; turning it off sends the kept ones.
     */
    public void holdReplies(boolean hold) {
        LinkedList release;
        synchronized (this) {
            holdReplies = hold;
            release = heldReplies;
            heldReplies = new LinkedList();
        }
        for (Iterator i = release.iterator(); i.hasNext();) {
            Object[] held = (Object[]) i.next();
            device.send(RCI, (byte[]) held[0], ((Byte) held[1]).byteValue());
        }
    }

    private void serial(int code, byte[] data, byte scheme) {
        Object[] port = (Object[]) ports.get(new Integer(code));
        if (port == null) {
            // 9600 baud, 8 data bits, no parity, 1 stop bit, no flow control
            port = new Object[] { new byte[] { 0, 0, 0x25, (byte) 0x80, 8, 0, 1, 0 }, new int[2] };
            ports.put(new Integer(code), port);
        }
        byte[] settings = (byte[]) port[0];
        int[] signals = (int[]) port[1];
        byte[] reply;
        switch (data[0]) {
            case 0: // data, back in through the loop
            case 2: // break, likewise
                reply = data.clone();
                reply[0]++;
                break;
            case 4:
                reply = new byte[9];
                reply[0] = 5;
                System.arraycopy(settings, 0, reply, 1, 8);
                break;
            case 6:
                boolean valid = ByteUtil.getMultiByte(data, 1, 4) > 0
                    && data[5] >= 5 && data[5] <= 8 && (data[7] == 1 || data[7] == 2);
                if (valid) {
                    System.arraycopy(data, 1, settings, 0, 8);
                }
                reply = new byte[10];
                reply[0] = 7;
                reply[1] = (byte) (valid ? 0 : 1);
                System.arraycopy(settings, 0, reply, 2, 8);
                break;
            case 8:
            case 10:
                int old = signals[0];
                if (data[0] == 10) {
                    int mask = ByteUtil.getMultiByte(data, 1, 4);
                    signals[0] = (old & ~mask) | (ByteUtil.getMultiByte(data, 5, 4) & mask);
                }
                reply = new byte[5];
                reply[0] = (byte) (data[0] + 1);
                ByteUtil.setMultiByte(reply, 1, 4, signals[0]);
                int changed = (old ^ signals[0]) & signals[1];
                if (changed != 0) {
                    device.send(code, reply, scheme);
                    reply = new byte[9];
                    reply[0] = 13;
                    ByteUtil.setMultiByte(reply, 1, 4, signals[0]);
                    ByteUtil.setMultiByte(reply, 5, 4, changed);
                }
                break;
            case 12:
                signals[1] = ByteUtil.getMultiByte(data, 1, 4);
                return;
            default:
                return;
        }
        device.send(code, reply, scheme);
    }

    private void rci(byte[] data, byte scheme) {
        if (data[0] == OP_CAPABILITY) {
            if ((data[1] & 1) == 1) {
                device.send(RCI, new byte[] { OP_CAPABILITY, 0, 1, COMPRESSION_ZLIB }, scheme);
            }
            return;
        }
        int off = 1;
        if (data[0] == OP_REQUEST_START) {
            request = new ByteBuffer();
            requestAlgorithm = data[1];
            requestLength = ByteUtil.getMultiByte(data, 2, 4);
            off = 6;
        } else if ((data[0] != OP_REQUEST_DATA && data[0] != OP_REQUEST_END) || request == null) {
            sendRci(new byte[] { OP_CLIENT_ERROR, CLIENT_ERROR_PARSE }, scheme);
            return;
        }
        request.write(data, off, data.length - off);
        if (data[0] != OP_REQUEST_END && request.size() < requestLength) {
            return;
        }
        byte[] body = request.toByteArray();
        request = null;
        String text = null;
        if (body.length == requestLength && requestAlgorithm == COMPRESSION_ZLIB) {
            Inflater inflater = new Inflater();
            inflater.setInput(body);
            ByteBuffer out = new ByteBuffer();
            byte[] chunk = new byte[1024];
            try {
                while (!inflater.finished() && !inflater.needsInput()) {
                    out.write(chunk, 0, inflater.inflate(chunk));
                }
                if (inflater.finished()) {
                    text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (DataFormatException e) {
                text = null;
            }
            inflater.end();
        } else if (body.length == requestLength && requestAlgorithm == COMPRESSION_NONE) {
            text = new String(body, StandardCharsets.UTF_8);
        }
        if (text == null || !text.startsWith("<rci_request") || !text.endsWith("</rci_request>")) {
            sendRci(new byte[] { OP_CLIENT_ERROR, CLIENT_ERROR_PARSE }, scheme);
            return;
        }
        byte[] reply = text.replace("rci_request", "rci_reply").getBytes(StandardCharsets.UTF_8);
        int n = Math.min(reply.length, MAX_PACKET - 5);
        byte[] packet = new byte[5 + n];
        packet[0] = OP_REPLY_START;
        ByteUtil.setMultiByte(packet, 1, 4, reply.length);
        System.arraycopy(reply, 0, packet, 5, n);
        sendRci(packet, scheme);
        for (int sent = n; sent < reply.length; sent += n) {
            n = Math.min(reply.length - sent, MAX_PACKET - 1);
            packet = new byte[1 + n];
            packet[0] = sent + n == reply.length ? OP_REPLY_END : OP_REPLY_DATA;
            System.arraycopy(reply, sent, packet, 1, n);
            sendRci(packet, scheme);
        }
    }

    private void sendRci(byte[] packet, byte scheme) {
        synchronized (this) {
            if (holdReplies) {
                heldReplies.add(new Object[] { packet, new Byte(scheme) });
                return;
            }
        }
        device.send(RCI, packet, scheme);
    }

    private void pio(byte[] data, byte scheme) {
        boolean write = data[0] == 2;
        if (data[0] != 0 && !write) {
            return;
        }
        int n = write ? (data.length - 1) / 2 : data.length - 1;
        if (pins.length < n) {
            byte[] grown = new byte[n];
            System.arraycopy(pins, 0, grown, 0, pins.length);
            pins = grown;
        }
        byte[] reply = new byte[1 + n];
        reply[0] = (byte) (data[0] + 1);
        boolean changed = false;
        for (int i = 0; i < n; i++) {
            byte mask = data[1 + i];
            if (write) {
                byte next = (byte) ((pins[i] & ~mask) | (data[1 + n + i] & mask));
                changed |= next != pins[i];
                pins[i] = next;
                reply[1 + i] = next;
            } else {
                reply[1 + i] = (byte) (pins[i] & mask);
            }
        }
        device.send(PIO, reply, scheme);
        if (changed) {
            byte[] alert = reply.clone();
            alert[0] = 4;
            device.send(PIO, alert, scheme);
        }
    }
}
