/*
 * Tests the server dialling out to a device stub that listens locally. Each test opens the stub's
 * listening socket and has the stub answer on it, then calls connectImpl on the plugin's
 * connection mechanism with a DeviceID and the fixed URL. The shared TestHost is built once with
 * authentication on and a shared secret. Its connection-state listener pushes "complete <id>" or
 * "failed" into one queue that the tests poll, so outcomes are read in order of arrival. Results
 * are checked on both sides: what the stub received, and what the host's connection registry
 * reports.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.syralia.edp.common.MT;
import net.syralia.protocol.common.ConnectionException;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.stubs.Device;

/** The server calls a device (AIC) on 127.0.0.1:3198. */
@Timeout(60)
class AicConnectionTest {

    private static final String URL = "en://127.0.0.1/called";
    private static TestHost host;
    /**
     * Filled by the listener on the connection mechanism's threads and drained with a timed poll,
     * so a missing callback fails the test after 10 seconds instead of hanging it.
     */
    private static final LinkedBlockingQueue<String> states = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        // Authentication is the only security feature switched on, and "shared" is the secret the
        // good devices present; any other secret makes identification fail.
        host = new TestHost(42031, "devproto.security.authentication=1\ndevproto.security.discovery=0\n"
            + "devproto.security.messagepassing=0\ndevproto.security.secret=shared\n");
        host.plugin.getConnectionMechanism().setConnectionStateListener(new ConnectionStateListener() {
            public void connectionComplete(DeviceIdentifier id) {
                states.add("complete " + id);
            }

            public void connectionFailed(DeviceIdentifier id) {
                states.add("failed");
            }
        });
    }

    private static void call(String id) throws ConnectionException, Exception {
        host.plugin.getConnectionMechanism().connectImpl(new ConnectionProperties(new DeviceID(id),
            InetAddress.getByName("127.0.0.1"), MT.CLIENT_PORT, URL));
    }

    /**
     * Starts from TestHost's defaults for the client port and overrides only the identification
     * scheme and the secret the stub will use.
     */
    private static Device.Options options(String id, int idScheme, String secret) {
        Device.Options o = TestHost.options(id, MT.CLIENT_PORT);
        o.idScheme = idScheme;
        o.secret = secret;
        return o;
    }

    @Test
    void calledDeviceGetsItsIdAndUrlWithSimpleAndCryptoIdentification() throws Exception {
        // Schemes 0 and 1 run the same flow, and the id's last digit follows the scheme, so the
        // two passes use ids ending in 80 and 81.
        for (int scheme = 0; scheme <= 1; scheme++) {
            String id = "00000000-00000000-00000000-0000008" + scheme;
            // try-with-resources closes the listening socket after each pass, so the next pass can
            // listen again.
            try (ServerSocket server = Device.listenAic()) {
                Device d = new Device(options(id, scheme, "shared")).answer(server);
                call(id);
                assertEquals("complete " + id, states.poll(10, TimeUnit.SECONDS));
                // The completion callback and the host's new-connection event arrive separately,
                // so both are awaited before the registry is read.
                host.await("new " + id);
                assertEquals(new DeviceID(id), d.receivedId);
                assertEquals(URL, d.receivedUrl.toString());
                assertEquals(URL, TestHost.connection(id).getDestination().toString());

                // A disconnect started by the host must reach the stub, which records "disconnect"
                // as its ending.
                TestHost.connection(id).disconnect();
                host.await("lost " + id);
                assertEquals("disconnect", d.ending);
            }
        }
    }

    @Test
    void deviceThatDoesNotAnswerGivesConnectionException() {
        // Nothing listens for this id's call, so connectImpl itself must throw instead of
        // reporting through the listener.
        assertThrows(ConnectionException.class, () -> call("00000000-00000000-00000000-00000090"));
    }

    @Test
    void refusedVersionOrFailedSecurityGivesConnectionFailed() throws Exception {
        Device.Options badVersion = options("00000000-00000000-00000000-00000091", 0, "");
        // The test expects the server to refuse this EDP version value.
        badVersion.edp = 0xFF;
        Device.Options badSecret = options("00000000-00000000-00000000-00000092", 1, "wrong");
        for (Device.Options o : new Device.Options[] { badVersion, badSecret }) {
            try (ServerSocket server = Device.listenAic()) {
                Device d = new Device(o).answer(server);
                call(o.id);
                assertEquals("failed", states.poll(10, TimeUnit.SECONDS));
                // After a failure the stub's ended latch must count down, and no connection may
                // stay registered under the id.
                assertTrue(d.ended.await(10, TimeUnit.SECONDS));
                assertNull(TestHost.connection(o.id));
            }
        }
    }
}
