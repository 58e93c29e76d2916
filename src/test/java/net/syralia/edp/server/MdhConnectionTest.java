/*
 * Drives the MDH transport, where a device carries its session in HTTP POSTs to /mdh on the
 * server's mini HTTP server. The host enables MDH and the mini server on HTTP_PORT, registers the
 * MDH transport factory and starts the plugin once. Two tests run a full device stub over an
 * MdhLink. The others post raw requests with post, which always sets X-MDH-ID, X-MDH-Seq and a
 * keep-alive of 1. They then check status codes, bodies and the MDHConnections registry for
 * repeated sequences, superseded requests, close, and behaviour after a stop.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.syralia.protocol.server.ConnectionReport;
import net.syralia.protocol.server.DeviceConnection;
import net.syralia.stubs.Device;
import net.syralia.stubs.MdhLink;

@Timeout(60)
class MdhConnectionTest {

    static final int HTTP_PORT = 44002;
    /**
     * A single client forced to HTTP/1.1, shared by every request.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost(44001, "devproto.mdh.enabled=true\nserver.miniserver.enabled=true\n"
            + "server.miniserver.port=" + HTTP_PORT + "\n" + TestHost.NO_SECURITY);
        host.plugin.addTransportFactory("MDH", new MDHTransportFactory());
        host.plugin.start();
    }

    static MdhLink link(String id) {
        return new MdhLink("127.0.0.1", HTTP_PORT, id);
    }

    @Test
    void deviceRunsItsSessionOverHttpUntilTheHostDisconnects() throws Exception {
        Device.Options o = TestHost.options("00000000-00000000-00000000-00000061", HTTP_PORT);
        o.type = "meter";
        MdhLink link = link(o.id);
        // The link sends this Via header and keep-alive, and they must come back in the connection
        // report as viaheader and commlayerrx.
        link.via = "1.1 relay.test";
        link.keepAliveRx = 30;
        Device d = new Device(o).begin(link);
        host.await("new " + o.id);
        DeviceConnection c = TestHost.connection(o.id);
        assertEquals("meter", c.getDeviceType());
        ConnectionReport r = c.getConnectionReport();
        assertEquals("MDH", r.getProperty("commlayername"));
        assertEquals("1.1 relay.test", r.getProperty("viaheader"));
        assertEquals("127.0.0.1", r.getProperty("devnetaddr"));
        assertEquals(30, r.getProperty("commlayerrx"));

        c.disconnect();
        host.await("lost " + o.id);
        assertTrue(d.ended.await(10, TimeUnit.SECONDS));
        assertEquals("disconnect", d.ending);
        assertNull(TestHost.connection(o.id));
    }

    @Test
    void deviceThatStopsPollingIsDropped() throws Exception {
        Device.Options o = TestHost.options("00000000-00000000-00000000-00000062", HTTP_PORT);
        MdhLink link = link(o.id);
        link.keepAliveRx = 1; // no keep-alive from the server, so the last request is not renewed
        Device d = new Device(o).begin(link);
        host.await("new " + o.id);
        host.await("lost " + o.id);
        assertTrue(d.ended.await(10, TimeUnit.SECONDS));
        assertEquals("closed", d.ending);
    }

    @Test
    void repeatedRequestGetsTheSameAnswerAndNewerRequestTakesOver() throws Exception {
        String id = "raw-1";
        byte[] version = { 0, 4, 0, 0, 1, 0x20 };
        // Sequence 1 carrying the version body is answered 200 with the single byte 0.
        HttpResponse<byte[]> first = post(id, "1", version).join();
        assertEquals(200, first.statusCode());
        assertArrayEquals(new byte[] { 0 }, first.body());
        // the version is not taken again: a second one would go up the stack and get no answer
        assertArrayEquals(new byte[] { 0 }, post(id, "1", version).get(5, TimeUnit.SECONDS).body());

        MDHConnection connection = MDHConnections.getInstance().getConnection(id);
        Date before = connection.getLastRxTime();
        CompletableFuture<HttpResponse<byte[]>> waiting = post(id, "2", new byte[0]);
        long end = System.currentTimeMillis() + 5000;
        // Polls until the last receive time changes, which shows the server has taken the sequence
        // 2 request before the newer one is sent.
        while (connection.getLastRxTime() == before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        CompletableFuture<HttpResponse<byte[]>> newer = post(id, "3", new byte[0]);
        // The waiting sequence 2 request ends with 204 once sequence 3 arrives.
        assertEquals(204, waiting.get(5, TimeUnit.SECONDS).statusCode());
        // the keep-alive asked for in the first request ends the newer one
        HttpResponse<byte[]> keepAlive = newer.get(5, TimeUnit.SECONDS);
        assertEquals(200, keepAlive.statusCode());
        assertEquals(0, keepAlive.body().length);

        // X-MDH-Close ends the request with 204, and afterwards the registry no longer returns the
        // same object for the id.
        assertEquals(204, post(id, "4", new byte[0], "X-MDH-Close", "true").get(5, TimeUnit.SECONDS).statusCode());
        assertNotSame(connection, MDHConnections.getInstance().getConnection(id));
    }

    @Test
    void afterStopOnlyOpenConnectionsAreServed() throws Exception {
        byte[] version = { 0, 4, 0, 0, 1, 0x20 };
        assertEquals(200, post("open-1", "1", version).get(5, TimeUnit.SECONDS).statusCode());
        host.plugin.stop();
        try {
            // After stop, a new id gets 400, while open-1, created before the stop, is still
            // answered.
            assertEquals(400, post("after-stop", "1", version).get(5, TimeUnit.SECONDS).statusCode());
            // the keep-alive asked for in the first request answers the open connection
            assertEquals(200, post("open-1", "2", new byte[0]).get(5, TimeUnit.SECONDS).statusCode());
        } finally {
            // Restarted in finally so later tests find the plugin running even if an assertion
            // fails.
            host.plugin.start();
        }
        assertEquals(200, post("after-stop", "1", version).get(5, TimeUnit.SECONDS).statusCode());
    }

    @Test
    void requestWithoutIdIsRefused() throws Exception {
        // The request has no X-MDH-ID header, and the server must refuse it with 400.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HTTP_PORT + "/mdh"))
            .header("X-MDH-Seq", "1").POST(HttpRequest.BodyPublishers.noBody()).build();
        assertEquals(400, HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray()).statusCode());
    }

    static CompletableFuture<HttpResponse<byte[]>> post(String id, String seq, byte[] body, String... headers) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HTTP_PORT + "/mdh"))
            .header("X-MDH-ID", id).header("X-MDH-Seq", seq).header("X-MDH-KeepAlive-Tx", "1")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        // Only the first pair of extra header arguments is used; any further arguments are
        // ignored.
        if (headers.length > 0) {
            b.header(headers[0], headers[1]);
        }
        return HTTP.sendAsync(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
