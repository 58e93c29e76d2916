/*
 * Tests device sessions over the MT transport against one shared TestHost. It covers registration
 * from what the device sent, the legacy v1 transport, refused versions, the Version layer on its
 * own, host-started disconnect and redirect, and replacement of a connection whose id reconnects.
 * Stub devices connect either through host.connect or through an explicit MtLink, whose byte
 * counters are compared with the server's traffic report. Each test waits for the host's new and
 * lost events before reading the registry.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.syralia.edp.common.message.MessageImpl;
import net.syralia.protocol.server.ConnectionReport;
import net.syralia.protocol.server.DeviceConnection;
import net.syralia.stubs.Device;
import net.syralia.stubs.MtLink;
import net.syralia.util.net.IPAddress;

@Timeout(60)
class MtConnectionTest {

    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost(42001, TestHost.NO_SECURITY);
    }

    @Test
    void v2DeviceRegistersWithWhatCrossedTheWire() throws Exception {
        Device.Options o = TestHost.options("00000000-00000000-00000000-00000011", host.port);
        o.type = "sensor";
        o.url = "en://127.0.0.1/plant/1";
        // Here the device's reported address is expected as lastknownaddress; further down, an
        // address that is not the peer's shows up only as reportedaddress.
        o.ip = InetAddress.getLocalHost().getHostAddress();
        MtLink link = MtLink.connect("127.0.0.1", host.port, 2);
        Device d = new Device(o).begin(link);
        host.await("new " + o.id);
        DeviceConnection c = TestHost.connection(o.id);
        assertEquals("sensor", c.getDeviceType());
        assertEquals("en://127.0.0.1/plant/1", c.getDestination().toString());
        ConnectionReport r = c.getConnectionReport();
        assertEquals("CDP", r.getProperty("protname"));
        assertEquals("MT", r.getProperty("commlayername"));
        assertEquals(2, r.getProperty("commlayervers"));
        assertEquals(new IPAddress(o.ip), r.getProperty("lastknownaddress"));
        // The bytes the link sent are the server's bytes in, and the bytes it received are the
        // server's bytes out.
        assertEquals(link.bytesSent, c.getTrafficReport().getBytesIn());
        assertEquals(link.bytesReceived, c.getTrafficReport().getBytesOut());

        // another id, and a reported address that is not the peer's
        Device.Options o2 = TestHost.options("00000000-00000000-00000000-00000012", host.port);
        o2.ip = "127.0.0.9";
        Device d2 = host.connect(o2);
        host.await("new " + o2.id);
        ConnectionReport r2 = TestHost.connection(o2.id).getConnectionReport();
        assertNull(r2.getProperty("lastknownaddress"));
        assertEquals(new IPAddress("127.0.0.9"), r2.getProperty("reportedaddress"));
        assertNotSame(c, TestHost.connection(o2.id));
        d.close();
        d2.close();
        host.await("lost " + o.id);
    }

    @Test
    void legacyV1DeviceRegisters() throws Exception {
        Device.Options o = TestHost.options("00000000-00000000-00000000-00000021", host.port);
        o.mt = 1;
        Device d = host.connect(o);
        host.await("new " + o.id);
        assertEquals(1, TestHost.connection(o.id).getConnectionReport().getProperty("commlayervers"));
        d.close();
        host.await("lost " + o.id);
    }

    @Test
    void versionsOutsideTheirRangesAreRefused() throws Exception {
        // MT version 3 is refused during the link handshake, before any device session starts.
        IOException e = assertThrows(IOException.class, () -> MtLink.connect("127.0.0.1", host.port, 3));
        assertTrue(e.getMessage().contains("refused MT version 3"));

        Device.Options o = TestHost.options("00000000-00000000-00000000-00000031", host.port);
        // The server must refuse this EDP version: the stub records the reply 1, and the server
        // closes without registering the id.
        o.edp = 0x121;
        Device d = host.connect(o);
        assertTrue(d.ended.await(10, TimeUnit.SECONDS), "the server did not close");
        assertEquals(1, d.versionReply);
        assertNull(TestHost.connection(o.id));
    }

    @Test
    void aSupportedVersionAfterARefusedOneLetsTheMessagesThrough() throws Exception {
        TestHost.Taken replies = new TestHost.Taken();
        TestHost.Taken above = new TestHost.Taken();
        // Version is built on its own: above collects what passes up the stack, and replies
        // collects what Version answers.
        Version version = new Version(above, replies);
        version.receiveIncomingMessage(new MessageImpl(new byte[] {0, 0, 0, 1}));
        version.receiveIncomingMessage(new MessageImpl(new byte[] {0, 0, 1, 0}));
        // The first version message gets reply 1 and the second gets reply 0; only after that does
        // a plain message pass up unchanged.
        assertArrayEquals(new byte[] {1}, replies.take());
        assertArrayEquals(new byte[] {0}, replies.take());
        version.receiveIncomingMessage(new MessageImpl(new byte[] {7}));
        assertArrayEquals(new byte[] {7}, above.poll());
    }

    @Test
    void hostDisconnectAndRedirectReachTheDevice() throws Exception {
        Device a = host.connect(TestHost.options("00000000-00000000-00000000-00000041", host.port));
        Device b = host.connect(TestHost.options("00000000-00000000-00000000-00000042", host.port));
        host.await("new 00000000-00000000-00000000-00000041");
        host.await("new 00000000-00000000-00000000-00000042");
        // A host disconnect must reach the first stub as "disconnect", and a redirect must reach
        // the second with the same URL list.
        TestHost.connection("00000000-00000000-00000000-00000041").disconnect();
        host.await("lost 00000000-00000000-00000000-00000041");
        assertEquals("disconnect", a.ending);

        List<String> to = Arrays.asList("en://127.0.0.1/next", "en://127.0.0.1/other");
        TestHost.connection("00000000-00000000-00000000-00000042").redirect(to);
        host.await("lost 00000000-00000000-00000000-00000042");
        assertEquals("redirect", b.ending);
        assertEquals(to, b.redirect);
    }

    @Test
    void reconnectWithTheSameIdReplacesTheStaleConnection() throws Exception {
        String id = "00000000-00000000-00000000-00000051";
        Device first = host.connect(TestHost.options(id, host.port));
        host.await("new " + id);
        DeviceConnection stale = TestHost.connection(id);
        // A second session with the same id makes the server drop the first: lost comes before the
        // new registration, and the first stub's session ends.
        Device second = host.connect(TestHost.options(id, host.port));
        host.await("lost " + id);
        host.await("new " + id);
        assertTrue(first.ended.await(10, TimeUnit.SECONDS));
        assertNotSame(stale, TestHost.connection(id));
        second.close();
        host.await("lost " + id);
    }
}
