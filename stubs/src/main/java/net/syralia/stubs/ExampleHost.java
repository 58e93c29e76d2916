package net.syralia.stubs;

import net.syralia.dc.server.DirectConnectListener;
import net.syralia.dc.server.DirectConnectListeningControl;
import net.syralia.dc.server.DirectConnectProtocolPlugin;
import net.syralia.dc.server.DirectConnectTransport;
import net.syralia.edp.server.EDPTransportFactory;
import net.syralia.edp.server.EmbraceDeviceProtocolPlugin;
import net.syralia.edp.server.MDHTransportFactory;
import net.syralia.edp.server.MTConnectionMechanism;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.ProtocolContext;
import net.syralia.protocol.server.DeviceConnection;
import net.syralia.protocol.server.DeviceConnectionListener;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.util.PropertiesManager;

/**
 * STAND-IN for the host server, not part of the plug-ins: it loads the two plug-ins as a host
 * would, prints each device connection that comes and goes, and stops them on shutdown.
 */
public class ExampleHost {

    private EmbraceDeviceProtocolPlugin edp;
    private DirectConnectProtocolPlugin dc;
    private DirectConnectListeningControl dcListening;

    public void start() {
        ProtocolContext context = new ProtocolContext() {
        };
        DeviceConnectionManager.getInstance().addConnectionListener(new DeviceConnectionListener() {
            public void newConnection(DeviceIdentifier id) {
                print("new", id);
            }

            public void lostConnection(DeviceIdentifier id) {
                print("lost", id);
            }
        });

        edp = new EmbraceDeviceProtocolPlugin();
        edp.setProtocolContext(context);
        edp.setConnectionMechanism(new MTConnectionMechanism());
        edp.addTransportFactory("MT", new EDPTransportFactory());
        edp.addTransportFactory("MDH", new MDHTransportFactory());
        edp.start();

        dc = new DirectConnectProtocolPlugin();
        dc.setProtocolContext(context);
        dcListening = (DirectConnectListeningControl) dc.getTransportFactory("DC").getListeningControl();
        dcListening.setListener(new DirectConnectListener() {
            public void newConnection(DirectConnectTransport transport) {
                System.out.println("new DC connection " + transport.getTransportName());
            }
        });
        dcListening.start(PropertiesManager.getInstance().getNumericProperty("dc.port",
            DirectConnectListeningControl.DC_DEFAULT_PORT));
        dc.start();
    }

    public void stop() {
        edp.stop();
        dcListening.stop();
        dc.stop();
        DeviceConnectionManager.getInstance().stop();
    }

    private static void print(String what, DeviceIdentifier id) {
        DeviceConnection c = DeviceConnectionManager.getInstance().getDeviceConnection(id);
        System.out.println(what + " connection " + id + " type " + (c == null ? "?" : c.getDeviceType())
            + " transport " + (c == null ? "?" : c.getTransportName()));
    }

    public static void main(String[] args) throws InterruptedException {
        final ExampleHost host = new ExampleHost();
        host.start();
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        Thread.currentThread().join();
    }
}
