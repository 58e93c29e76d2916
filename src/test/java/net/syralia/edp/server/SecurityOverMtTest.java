/*
 * Runs one host whose default security uses the secret "shared", and connects stub devices over MT
 * version 2 links. crypto sets the identification scheme, secret and coding scheme this policy
 * accepts. Recording wraps a link and queues every message the server sends, so a test can inspect
 * the raw bytes. The tests check the layers the server chose, that a wrong secret or simple
 * identification ends the connection, and that a mismatched scheme draws a reply starting 0x17, 0.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.syralia.edp.common.SecuritySettings;
import net.syralia.stubs.Device;
import net.syralia.stubs.DeviceFacilities;
import net.syralia.stubs.Link;
import net.syralia.stubs.MtLink;

/** Security over MT with the default policy: crypto ID verification, discovery coded with scheme 1. */
@Timeout(60)
class SecurityOverMtTest {

    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost(46101, "devproto.security.secret=shared\n");
    }

    /** A link that keeps what the server sends. */
    static class Recording implements Link {
        /**
         * The real link; send and close pass straight to it.
         */
        final Link link;
        /**
         * Every message receive returns, in arrival order; await consumes them.
         */
        final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

        Recording(Link link) {
            this.link = link;
        }

        public void send(byte[] m) throws IOException {
            link.send(m);
        }

        public byte[] receive() throws IOException {
            byte[] m = link.receive();
            received.add(m);
            return m;
        }

        public void close() throws IOException {
            link.close();
        }

        /** Waits for a message starting with first; null when none comes. */
        byte[] await(byte first) throws InterruptedException {
            // Each poll waits up to 10 s; messages with another first byte are taken and thrown
            // away, so a later await cannot find them.
            for (byte[] m; (m = received.poll(10, TimeUnit.SECONDS)) != null;) {
                if (m[0] == first) return m;
            }
            return null;
        }
    }

    private static Device.Options crypto(String id, String secret) {
        Device.Options o = TestHost.options(id, host.port);
        o.idScheme = 1;
        o.secret = secret;
        o.scheme = 1;
        return o;
    }

    private static Recording link() throws IOException {
        return new Recording(MtLink.connect("127.0.0.1", host.port, 2));
    }

    @Test
    void cryptoDeviceRegistersWithDiscoveryAndControlEncrypted() throws Exception {
        Device.Options o = crypto("00000000-00000000-00000000-00000101", "shared");
        o.keySize = 16;
        Device d = new Device(o).begin(link());
        host.await("new " + o.id);
        DeviceProtocol dp = (DeviceProtocol) TestHost.connection(o.id);
        assertEquals(16, dp.getSecurityLayer().getKeySize());
        // Authentication 1 and discovery schema 1 match the identification and coding schemes set
        // by crypto.
        assertEquals(1, dp.getSecurityLayer().getUsedAuthentication());
        assertEquals(1, dp.getDiscoveryLayer().getUsedSchema());
        d.close();
        host.await("lost " + o.id);
    }

    @Test
    void wrongSecretOrSimpleIdentificationFailsTheConnection() throws Exception {
        Device wrong = host.connect(crypto("00000000-00000000-00000000-00000102", "guessed"));
        // Options without idScheme or secret give simple identification, which this policy
        // refuses.
        Device.Options simple = TestHost.options("00000000-00000000-00000000-00000103", host.port);
        Device plain = host.connect(simple);
        for (Device d : new Device[] { wrong, plain }) {
            assertTrue(d.ended.await(10, TimeUnit.SECONDS), "the connection stayed open");
            assertEquals("security failure", d.ending);
        }
        // Neither refused device is left registered.
        assertNull(TestHost.connection("00000000-00000000-00000000-00000102"));
        assertNull(TestHost.connection(simple.id));
    }

    @Test
    void discoveryUnderAnotherSchemeGetsAViolationNotice() throws Exception {
        Device.Options o = crypto("00000000-00000000-00000000-00000104", "shared");
        o.edp = 0x100;
        // With scheme 0 the device's discovery is coded differently from the scheme 1 the server
        // expects.
        o.scheme = 0;
        Recording link = link();
        Device d = new Device(o).begin(link);
        assertArrayEquals(new byte[] { 0x17, 0 }, link.await((byte) 0x17));
        d.close();
    }

    @Test
    void messagePassingCarriesItsOwnSchemeAndTheEnforcerDropsAnotherOne() throws Exception {
        Device.Options o = crypto("00000000-00000000-00000000-00000105", "shared");
        Recording link = link();
        Device d = new Device(o).begin(link);
        host.await("new " + o.id);
        MessagePassing mp = (MessagePassing) ((EDPDeviceConnection) TestHost.connection(o.id)).getFacility("Facility_MP");
        // An array so that the lambda can set it.
        final boolean[] heard = new boolean[1];
        mp.setMessageListener(m -> heard[0] = true);
        // Clearing drops the messages sent while connecting, so await sees only those after the
        // write.
        link.received.clear();

        byte[] text = "plain words".getBytes();
        // Settings of 1, 1, 1 make this message carry scheme 1 rather than the facility's own.
        mp.write(text, new SecuritySettings((byte) 1, (byte) 1, (byte) 1));
        assertArrayEquals(text, d.facilities.take(DeviceFacilities.MP, 10000));
        // The server's copy on the wire starts with 1 and does not show the text in clear.
        byte[] wire = link.await((byte) 1);
        assertFalse(new String(wire).contains("plain words"));

        // The device echoes it with scheme 1, which the server's message passing (scheme 0) refuses.
        assertArrayEquals(new byte[] { 0x17, 0 }, link.await((byte) 0x17));
        // The refused echo never reaches the listener.
        assertFalse(heard[0]);
        d.close();
    }
}
