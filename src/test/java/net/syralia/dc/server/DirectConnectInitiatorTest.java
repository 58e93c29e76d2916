/*
 * Checks that the host can open DC connections to listening stub devices in two ways: from
 * ConnectionProperties with a device ID, after which DeviceConnectionManager returns the transport
 * for that ID, and through the static host-and-port connect. Each case starts a stub device on its
 * own port and waits for replies through a BlockingQueue. An unreachable port makes the static
 * connect return null and the properties-based connect throw, with the failure logged.
 */
package net.syralia.dc.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.stubs.DcDevice;
import net.syralia.stubs.ExampleHost.TextCommand;
import net.syralia.util.BlockingQueue;

/**
 * The host opens DC connections to listening devices.
 */
class DirectConnectInitiatorTest {

    static final String HOST = "127.0.0.1";

    /**
     * PropertiesManager reads its file only on first use, so this empty file counts only if
     * nothing has read settings yet; every key then falls back to its default.
     */
    @BeforeAll
    static void settings() throws Exception {
        File settings = File.createTempFile("dcinit", ".properties");
        settings.deleteOnExit();
        System.setProperty("syralia.properties", settings.getPath());
    }

    /**
     * Queues each reply as a string, so a test can wait for it with a timeout instead of sleeping.
     */
    static BlockingQueue repliesOf(DirectConnectTransport transport) {
        BlockingQueue replies = new BlockingQueue();
        transport.setReplyHandler(new ReplyHandler() {
            public boolean handle(byte[] reply) { replies.put(new String(reply)); return true; }
            public String getName() { return "test"; }
        });
        return replies;
    }

    @Test
    void connectByPropertiesAndByHostPort() throws Exception {
        DcDevice first = DcDevice.listen(HOST, 45011);
        DeviceIdentifier id = new DeviceID("00:40:9D:00:00:02");
        new DirectConnectInitiator().connect(new ConnectionProperties(id, InetAddress.getByName(HOST), 45011, null));
        DirectConnectTransport transport = (DirectConnectTransport) DeviceConnectionManager.getInstance().getDeviceConnection(id);
        BlockingQueue replies = repliesOf(transport);
        new TextCommand("ping").execute(transport);
        // The stub device is expected to answer with the command text reversed plus a newline;
        // get(5000) throws TimeoutException if nothing arrives in five seconds.
        assertEquals("gnip\n", replies.get(5000));
        first.close();

        DcDevice second = DcDevice.listen(HOST, 45012);
        transport = DirectConnectInitiator.connect(HOST, 45012);
        replies = repliesOf(transport);
        new TextCommand("read 1").execute(transport);
        assertEquals("1 daer\n", replies.get(5000));
        second.close();
    }

    @Test
    void unreachableDeviceGivesNullOrFailsTheCallAndLogs() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Nothing listens on 45019, so the static connect must return null, the
            // properties-based one must throw ConnectException, and no connection may be left
            // under the ID.
            assertNull(DirectConnectInitiator.connect(HOST, 45019));
            DeviceIdentifier id = new DeviceID("00:40:9D:00:00:03");
            assertThrows(ConnectException.class, () -> new DirectConnectInitiator()
                .connect(new ConnectionProperties(id, InetAddress.getByName(HOST), 45019, null)));
            assertNull(DeviceConnectionManager.getInstance().getDeviceConnection(id));
        } finally {
            System.setErr(err);
        }
        // The captured log must name ConnectException, so the failed attempt is reported and not
        // silent.
        assertTrue(log.toString().contains("ConnectException"), log.toString());
    }
}
