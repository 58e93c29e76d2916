/*
 * Runs the Security handshake back to back in one thread. Two End objects sit below a device-side
 * Security built with client state machines and a default server-side Security, and pump delivers
 * whatever either side sends to its peer until nothing is left. The tests cover protocol versions
 * 256 and 288 with schemes 0 and 1 and AIC on and off, a wrong shared secret, and violation
 * notices from either side. The settings file holds a shared secret, the same one link gives the
 * device in the passing cases.
 */
package net.syralia.edp.common.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.syralia.edp.common.SecurityListener;
import net.syralia.edp.common.TestSecurity;
import net.syralia.edp.common.message.*;
import net.syralia.protocol.common.DeviceID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SecurityHandshakeTest {

    static final DeviceID ID = new DeviceID("00000000-00000000-00409DFF-FF000001");
    static final String DEST = "http://127.0.0.1/dest";
    /**
     * Holds pairs, sender then bytes, in send order; it is static and shared by every link, so
     * pump must drain it before the next link starts.
     */
    static LinkedList wireQueue = new LinkedList();

    @BeforeAll
    static void settings() throws Exception {
        File f = File.createTempFile("security", ".properties");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write("devproto.security.secret=s3cret\n");
        }
        System.setProperty("syralia.properties", f.getPath());
    }

    /** One side of a back-to-back link; what it sends is queued for the other side. */
    static class End implements IncomingMessageReceiver, OutgoingMessageReceiver, SecurityListener {
        /**
         * wire keeps every byte array sent, payloads every message passed up; done, failed and url
         * record the listener callbacks.
         */
        Security sec; End peer; List wire = new ArrayList(); List payloads = new ArrayList();
        DeviceID done; boolean failed; URL url;
        End(Security sec) {
            this.sec = sec;
            sec.setIncomingMessageReceiver(this);
            sec.setOutgoingMessageReceiver(this);
            sec.addSecurityListener(this);
        }
        /**
         * Queues what is sent for pump instead of delivering it at once, so a reply is never
         * nested inside the call that caused it.
         */
        public void receiveOutgoingMessage(Message m) { wire.add(m.getData()); wireQueue.add(this); wireQueue.add(m.getData()); }
        public void receiveIncomingMessage(Message m) { payloads.add(m); }
        public void start() { }
        public void stop() { }
        public void apply(ReceiverVisitor v) { }
        public void securityDone(DeviceID id) { done = id; }
        public void securityFailure() { failed = true; }
        public void deviceIDArrived(DeviceID id) { }
        public void destinationURLArrived(URL u) { url = u; }
        byte[] lastSent() { return (byte[]) wire.get(wire.size() - 1); }
    }

    static void pump() {
        while (!wireQueue.isEmpty()) {
            End from = (End) wireQueue.removeFirst();
            // Sender and bytes are removed together; delivery may queue replies, which this loop
            // keeps taking until the exchange ends.
            from.peer.sec.receiveIncomingMessage(new MessageImpl((byte[]) wireQueue.removeFirst()));
        }
    }

    /** Runs a device (client machines) against a server; returns {device, server}. */
    static End[] link(int version, int scheme, boolean aic, String deviceSecret) {
        Security device = new Security(new ClientStateMachineFactory());
        device.setIDVerificationScheme(scheme);
        device.setKeySize((byte) 24);
        device.setSharedSecret(deviceSecret);
        device.setAICFlag(aic);
        device.setDeviceID(ID);
        Security server = new Security();
        server.setAICFlag(aic);
        // With AIC on, the server holds the device ID and destination and the device is expected
        // to learn the destination; with it off the device holds the destination and the server
        // learns it, as the url check expects.
        if (aic) {
            server.setDeviceID(ID);
            server.setDestinationURL(DEST);
        } else {
            device.setDestinationURL(DEST);
        }
        End d = new End(device), s = new End(server);
        d.peer = s;
        s.peer = d;
        // Both sides get their version before the device starts; pump then runs the whole exchange
        // before link returns.
        server.start();
        server.setProtocolVersion(version);
        device.setProtocolVersion(version);
        device.start();
        pump();
        return new End[] { d, s };
    }

    @Test
    void testSecurityMainPasses() {
        TestSecurity.main(new String[0]);
    }

    @ParameterizedTest
    @CsvSource({ "256,0,false", "256,1,false", "256,0,true", "256,1,true",
                 "288,0,false", "288,1,false", "288,0,true", "288,1,true" })
    void handshakeCompletesAndPayloadsCarryTheirScheme(int version, int scheme, boolean aic) {
        End[] ends = link(version, scheme, aic, "s3cret");
        End d = ends[0], s = ends[1];
        assertEquals(ID, d.done);
        assertEquals(ID, s.done);
        // 24 is the key size set on the device, so the server must end up with the device's size.
        assertEquals(24, s.sec.getKeySize());
        assertEquals(scheme, s.sec.getUsedAuthentication());
        // Only version 288 carries the destination URL here, so version 256 skips the check.
        if (version > 256) {
            assertEquals(DEST, (aic ? d : s).url.toString());
        }
        Message m = new MessageImpl("hello".getBytes());
        // The secure parameter picks the scheme for this payload; the first wire byte repeats it.
        // With scheme 0 the wire is 0 followed by the plain bytes of "hello"; with scheme 1 the
        // rest must differ from "hello".
        m.setParameter("secure", Byte.valueOf((byte) scheme));
        d.sec.receiveOutgoingMessage(m);
        byte[] wire = d.lastSent();
        assertEquals(scheme, wire[0]);
        assertEquals(scheme == 0, new String(wire, 1, wire.length - 1).equals("hello"));
        pump();
        Message got = (Message) s.payloads.get(0);
        assertEquals("hello", new String(got.getData()));
        // The receiving side must restore the plain text and set the secure parameter to the
        // scheme used.
        assertEquals(Byte.valueOf((byte) scheme), got.getParameter("secure"));
    }

    @Test
    void wrongSecretAndViolationsEndBothSides() {
        // A device secret that does not match must fail both sides, with neither reporting done.
        End[] wrong = link(288, 1, false, "guess");
        assertTrue(wrong[0].failed && wrong[1].failed);
        assertNull(wrong[0].done);
        assertNull(wrong[1].done);

        End[] ok = link(288, 1, false, "s3cret");
        Message notice = new MessageImpl(new byte[] { 0 });
        // A secViolation notice from the device goes out as 0x17 followed by the payload byte, yet
        // the server neither fails nor passes it up as a payload.
        notice.setParameter("secViolation", Boolean.TRUE);
        ok[0].sec.receiveOutgoingMessage(notice);
        assertArrayEquals(new byte[] { 0x17, 0 }, ok[0].lastSent());
        pump();
        assertFalse(ok[1].failed);
        assertTrue(ok[1].payloads.isEmpty());

        // A violation raised on the server must end both sides once pump delivers it.
        ok[1].sec.violation(true);
        pump();
        assertTrue(ok[0].failed && ok[1].failed);
    }
}
