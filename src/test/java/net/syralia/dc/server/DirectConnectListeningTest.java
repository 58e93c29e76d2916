/*
 * Checks the listening side of the DC plug-in. The host listens on the port from a temporary
 * settings file, a stub device connects, and the listener hands the accepted transport to the test
 * through a BlockingQueue. One test sends commands, registers a device ID and closes the device
 * from its end, expecting a lost-connection event, failing sends and removal from
 * DeviceConnectionManager. The other disconnects from the host side and expects sends to fail and
 * the device thread to end. Both tests share the one listening control started before them and
 * stopped after them.
 */
package net.syralia.dc.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.server.DeviceConnectionListener;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.stubs.DcDevice;
import net.syralia.stubs.ExampleHost.TextCommand;
import net.syralia.util.BlockingQueue;
import net.syralia.util.PropertiesManager;

/**
 * The host listens for DC devices through the plug-in's listening control.
 */
class DirectConnectListeningTest {

    static final String HOST = "127.0.0.1";
    static DirectConnectListeningControl control;
    static BlockingQueue accepted = new BlockingQueue();
    static int port;

    @BeforeAll
    static void startListening() throws Exception {
        File settings = File.createTempFile("dclisten", ".properties");
        settings.deleteOnExit();
        Files.writeString(settings.toPath(), "dc.port=45001\n");
        System.setProperty("syralia.properties", settings.getPath());
        // Settings are read on PropertiesManager's first use in the JVM, so this file takes effect
        // only if nothing has read settings yet; then the port is 45001.
        port = PropertiesManager.getInstance().getNumericProperty("dc.port", DirectConnectListeningControl.DC_DEFAULT_PORT);

        DirectConnectProtocolPlugin plugin = new DirectConnectProtocolPlugin();
        control = (DirectConnectListeningControl) plugin.getTransportFactory("DC").getListeningControl();
        // Each test connects one device and takes one transport from this shared queue, so a test
        // must not leave an extra accepted transport behind.
        control.setListener(t -> accepted.put(t));
        control.start(port);
    }

    @AfterAll
    static void stopListening() {
        control.stop();
    }

    @Test
    void commandsGetRepliesAndDeviceCloseRemovesConnection() throws Exception {
        // Lost device IDs are queued so the test can wait for the device's close to be noticed.
        BlockingQueue lost = new BlockingQueue();
        DeviceConnectionManager.getInstance().addConnectionListener(new DeviceConnectionListener() {
            public void newConnection(DeviceIdentifier id) { }
            public void lostConnection(DeviceIdentifier id) { lost.put(id); }
        });
        DcDevice device = DcDevice.connect(HOST, port);
        DirectConnectTransport transport = (DirectConnectTransport) accepted.get(5000);
        BlockingQueue replies = new BlockingQueue();
        transport.setReplyHandler(new ReplyHandler() {
            public boolean handle(byte[] reply) { replies.put(new String(reply)); return true; }
            public String getName() { return "test"; }
        });
        transport.setDestination(new URL("dc://" + HOST + ":" + port));

        new TextCommand("status").execute(transport);
        // The expected reply is the command reversed with a newline, e.g. "set 42" gives "24
        // tes\n".
        assertEquals("sutats\n", replies.get(5000));
        new TextCommand("set 42").execute(transport);
        assertEquals("24 tes\n", replies.get(5000));

        DeviceIdentifier id = new DeviceID("00:40:9D:00:00:01");
        // Once the ID is set, the manager must return this very transport for it.
        transport.setDeviceID(id);
        assertSame(transport, DeviceConnectionManager.getInstance().getDeviceConnection(id));

        // Closing from the device end must report the ID as lost and make later sends throw
        // IOException. Removal from the manager may lag the event, so the loop polls every 20 ms
        // for up to five seconds before the null check.
        device.close();
        assertEquals(id, lost.get(5000));
        assertThrows(IOException.class, () -> new TextCommand("status").execute(transport));
        long end = System.currentTimeMillis() + 5000;
        while (DeviceConnectionManager.getInstance().getDeviceConnection(id) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(DeviceConnectionManager.getInstance().getDeviceConnection(id));
        // The close must not produce a stray reply.
        assertTrue(replies.isEmpty());
    }

    @Test
    void sendAfterDisconnectThrows() throws Exception {
        DcDevice device = DcDevice.connect(HOST, port);
        DirectConnectTransport transport = (DirectConnectTransport) accepted.get(5000);
        // Disconnecting from the host side must make sends fail at once, and the device thread
        // must end within five seconds, showing the device saw the close.
        transport.disconnect();
        assertThrows(IOException.class, () -> new TextCommand("status").execute(transport));
        device.join(5000);
        assertFalse(device.isAlive());
    }
}
