package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.ProtocolContext;
import net.syralia.protocol.server.DeviceConnection;
import net.syralia.protocol.server.DeviceConnectionListener;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.stubs.Device;
import net.syralia.stubs.MtLink;

/**
 * Starts the EDP plug-in as a host does, with the given settings, and records what the
 * DeviceConnectionManager tells its listeners.
 */
class TestHost implements DeviceConnectionListener {

    /** Keeps what a layer hands on, as the layer beside it would take it. */
    static class Taken extends LinkedBlockingQueue<byte[]> implements OutgoingMessageReceiver, IncomingMessageReceiver {
        public void receiveOutgoingMessage(Message m) { add(m.getData()); }
        public void receiveIncomingMessage(Message m) { add(m.getData()); }
        public void start() { }
        public void stop() { }
        public void apply(ReceiverVisitor v) { }
    }

    /** Settings of a server that requires no security. */
    static final String NO_SECURITY = "devproto.security.authentication=0\n"
        + "devproto.security.discovery=0\ndevproto.security.messagepassing=0\n";

    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    final EmbraceDeviceProtocolPlugin plugin = new EmbraceDeviceProtocolPlugin();
    final int port;

    TestHost(int port, String settings) throws IOException {
        this.port = port;
        File f = File.createTempFile("edp", ".properties");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write("devproto.mt.port=" + port + "\ndevproto.mt.bindIPaddr=127.0.0.1\n" + settings);
        }
        System.setProperty("syralia.properties", f.getPath());
        DeviceConnectionManager.getInstance().addConnectionListener(this);
        plugin.setProtocolContext(new ProtocolContext() {
        });
        plugin.setConnectionMechanism(new MTConnectionMechanism());
        plugin.addTransportFactory("MT", new EDPTransportFactory());
        plugin.start();
    }

    public void newConnection(DeviceIdentifier id) {
        events.add("new " + id);
    }

    public void lostConnection(DeviceIdentifier id) {
        events.add("lost " + id);
    }

    /** Waits up to 10 s for the event and takes it; other events stay for later waits. */
    void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.remove(event)) {
            assertTrue(System.currentTimeMillis() < end, "no " + event);
            Thread.sleep(20);
        }
    }

    static DeviceConnection connection(String id) {
        return DeviceConnectionManager.getInstance().getDeviceConnection(new DeviceID(id));
    }

    static Device.Options options(String id, int port) {
        Device.Options o = new Device.Options();
        o.id = id;
        o.port = port;
        return o;
    }

    /** Connects a device over MT and runs its session. */
    Device connect(Device.Options o) throws IOException {
        return new Device(o).begin(MtLink.connect("127.0.0.1", port, o.mt));
    }
}
