/*
 * Runs one host, shared by both tests, that counts at most one MT connection and sets an MT
 * keep-alive receive setting of 1. The first test fills the single slot, checks how devices over
 * the limit are refused, and then frees the slot. The second test needs that slot free, so each
 * test waits for its devices' lost events before it ends.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.syralia.edp.common.OverloadException;
import net.syralia.stubs.Device;
import net.syralia.stubs.MtLink;

/** The MT connection limit (one device) and keep-alives. */
@Timeout(60)
class MtLimitsTest {

    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost(42011, "devproto.mt.maxconnections=1\nmt.keepalive.rx=1\n"
            + TestHost.NO_SECURITY);
    }

    @Test
    void overMaximumTheDeviceGetsTheOverloadReplyUntilACountedConnectionEnds() throws Exception {
        String id = "00000000-00000000-00000000-00000061";
        host.connect(TestHost.options(id, host.port));
        host.await("new " + id);

        // Each device over the limit gets the overload reply to its start request.
        assertThrows(OverloadException.class, () -> MtLink.connect("127.0.0.1", host.port, 2));
        // On an MT version 1 link the refusal is not thrown; it is read from the device's
        // versionReply instead.
        Device.Options v1 = TestHost.options("00000000-00000000-00000000-00000062", host.port);
        v1.mt = 1;
        Device d = new Device(v1);
        d.run(MtLink.connect("127.0.0.1", host.port, 1));
        assertEquals(2, d.versionReply);

        // Ending the counted connection frees the slot, so the same version 1 options now connect.
        TestHost.connection(id).disconnect();
        host.await("lost " + id);
        Device next = host.connect(v1);
        host.await("new " + v1.id);
        next.close();
        host.await("lost " + v1.id);
    }

    @Test
    void silentDeviceIsDroppedAfterRxTimesWaitWhileKeepAlivesKeepItOn() throws Exception {
        String id = "00000000-00000000-00000000-00000071";
        MtLink link = MtLink.connect("127.0.0.1", host.port, 2);
        link.setKeepAlive(1, 1, 3);
        Device d = new Device(TestHost.options(id, host.port)).begin(link);
        host.await("new " + id);
        // The connection must stay registered and not lost while the device answers keep-alives.
        while (link.keepAlives < 2) {
            Thread.sleep(50);
        }
        assertNotNull(TestHost.connection(id));
        assertFalse(host.events.contains("lost " + id));

        // From here the device ignores keep-alives, so the loss must come no sooner than 2000 ms
        // later.
        link.answerKeepAlives = false;
        long silent = System.currentTimeMillis();
        host.await("lost " + id);
        assertTrue(System.currentTimeMillis() - silent >= 2000);
        assertTrue(d.ended.await(10, TimeUnit.SECONDS));
        assertEquals("closed", d.ending);
    }
}
