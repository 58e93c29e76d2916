/*
 * Tests DeviceConnectionManager.stop, its optional shutdown strategy, and turning the acceptance
 * of connections off and on, using device stubs connected to one shared TestHost. stop replaces
 * the singleton manager, so the host's listener is moved onto the current instance before every
 * test. Tests that switch on a strategy property clear it in finally, so later tests run with the
 * defaults. Results are checked on the stub side through its ended latch and ending reason, and on
 * the server side through the connection count and the registry.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.syralia.protocol.server.DeviceConnection;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.stubs.Device;
import net.syralia.stubs.Link;
import net.syralia.stubs.MtLink;

/**
 * Stopping the DeviceConnectionManager, its shutdown strategy, and refusing new connections.
 */
@Timeout(60)
class ManagerStopTest {

    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost(45501, TestHost.NO_SECURITY);
    }

    /** stop() leaves a fresh manager behind, which the host listens to again. */
    @BeforeEach
    void listen() {
        // Removing before adding keeps the host from being registered twice when the instance did
        // not change.
        DeviceConnectionManager.getInstance().removeConnectionListener(host);
        DeviceConnectionManager.getInstance().addConnectionListener(host);
    }

    private Device connected(String id) throws Exception {
        Device d = host.connect(TestHost.options(id, host.port));
        host.await("new " + id);
        return d;
    }

    @Test
    void stopDisconnectsEveryConnectionAndLeavesAFreshManager() throws Exception {
        Device a = connected("00000000-00000000-00000000-00000A01");
        Device b = connected("00000000-00000000-00000000-00000A02");
        DeviceConnection c = TestHost.connection("00000000-00000000-00000000-00000A01");
        DeviceConnectionManager old = DeviceConnectionManager.getInstance();

        old.stop();
        assertTrue(a.ended.await(10, TimeUnit.SECONDS));
        assertTrue(b.ended.await(10, TimeUnit.SECONDS));
        assertEquals("disconnect", a.ending);
        assertEquals("disconnect", b.ending);
        // The connection object fetched before stop reports itself closed afterwards.
        assertTrue(c.closed());
        host.await("lost 00000000-00000000-00000000-00000A01");
        host.await("lost 00000000-00000000-00000000-00000A02");
        // Once the old manager has stopped, getInstance returns a different manager with no
        // connections.
        assertNotSame(old, DeviceConnectionManager.getInstance());
        assertEquals(0, DeviceConnectionManager.getInstance().getNumberOfConnections());
    }

    @Test
    void shutdownStrategyClosesConnectionsTheDeviceKeepsOpen() throws Exception {
        String id = "00000000-00000000-00000000-00000A11";
        // This device hears the disconnect but never closes its end.
        final MtLink link = MtLink.connect("127.0.0.1", host.port, 2);
        Device d = new Device(TestHost.options(id, host.port)).begin(new Link() {
            public void send(byte[] message) throws IOException { link.send(message); }
            public byte[] receive() throws IOException { return link.receive(); }
            public void close() { }
        });
        host.await("new " + id);

        // The property is set only for the duration of stop.
        System.setProperty("server.apply.shutdown.strategy", "true");
        try {
            DeviceConnectionManager.getInstance().stop();
        } finally {
            System.clearProperty("server.apply.shutdown.strategy");
        }
        assertTrue(d.ended.await(10, TimeUnit.SECONDS), "the server did not close the connection");
        assertEquals("disconnect", d.ending);
        assertEquals(0, DeviceConnectionManager.getInstance().getNumberOfConnections());
        // Releases the socket that the wrapper's close left open.
        link.close();
    }

    @Test
    void shutdownStrategyPassesOverDevicesThatAnsweredTheDisconnect() throws Exception {
        Device[] devices = new Device[5];
        for (int i = 0; i < devices.length; i++) {
            // Five devices, with ids ending A30 through A34.
            devices[i] = connected("00000000-00000000-00000000-00000A3" + i);
        }
        DeviceConnectionManager old = DeviceConnectionManager.getInstance();
        // Each shutdown also schedules the inactive-connection checker, which takes long enough for
        // the devices that answered the disconnect to be removed in the meantime.
        System.setProperty("server.stop.inactive.connections", "true");
        System.setProperty("server.apply.shutdown.strategy", "true");
        try {
            old.stop();
        } finally {
            System.clearProperty("server.stop.inactive.connections");
            System.clearProperty("server.apply.shutdown.strategy");
        }
        // The old manager ends with no connections, even though devices that answered the
        // disconnect were removed while it was still working through them.
        assertEquals(0, old.getNumberOfConnections());
        for (Device d : devices) {
            assertTrue(d.ended.await(10, TimeUnit.SECONDS));
            assertEquals("disconnect", d.ending);
        }
    }

    @Test
    void refusedWhileNotAcceptingThenAcceptedAgain() throws Exception {
        String refused = "00000000-00000000-00000000-00000A21";
        // While the manager is not accepting, a new device is sent a disconnect and never
        // registered; after acceptance is turned back on, the next id registers normally.
        DeviceConnectionManager.getInstance().stopAcceptingConnections();
        Device d = host.connect(TestHost.options(refused, host.port));
        assertTrue(d.ended.await(10, TimeUnit.SECONDS));
        assertEquals("disconnect", d.ending);
        assertNull(TestHost.connection(refused));

        DeviceConnectionManager.getInstance().startAcceptingConnections();
        Device next = connected("00000000-00000000-00000000-00000A22");
        assertNotNull(TestHost.connection("00000000-00000000-00000000-00000A22"));
        next.close();
    }
}
