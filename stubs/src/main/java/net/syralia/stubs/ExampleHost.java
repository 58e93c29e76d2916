package net.syralia.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.syralia.dc.server.AbstractCommand;
import net.syralia.dc.server.DirectConnectInitiator;
import net.syralia.dc.server.DirectConnectListener;
import net.syralia.dc.server.DirectConnectListeningControl;
import net.syralia.dc.server.DirectConnectProtocolPlugin;
import net.syralia.dc.server.DirectConnectTransport;
import net.syralia.dc.server.ReplyHandler;
import net.syralia.edp.common.MT;
import net.syralia.edp.server.EDPTransportFactory;
import net.syralia.edp.server.EmbraceDeviceProtocolPlugin;
import net.syralia.edp.server.MDHTransportFactory;
import net.syralia.edp.server.MTConnectionMechanism;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.ProtocolContext;
import net.syralia.protocol.server.DeviceConnection;
import net.syralia.protocol.server.DeviceConnectionListener;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.util.PropertiesManager;

/**
 * STAND-IN for the host server, not part of the plug-ins: it loads the two plug-ins as a host
 * would, prints each device connection that comes and goes, calls the device its command line
 * names, sends each line of its input as a command to each open DirectConnect connection and
 * prints the replies, and stops the plug-ins on shutdown.
 * <p>
 * Run: ExampleHost [aic ADDRESS DEVICE-ID | dc HOST PORT DEVICE-ID]
 */
public class ExampleHost {

    private EmbraceDeviceProtocolPlugin edp;
    private DirectConnectProtocolPlugin dc;
    private DirectConnectListeningControl dcListening;
    private final List<DirectConnectTransport> dcConnections = new CopyOnWriteArrayList<>();

    /** A command as the host writes it: one line of text. */
    public static class TextCommand extends AbstractCommand {
        public TextCommand(String text) {
            super("text");
            setCmd((text + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    public void start() {
        ProtocolContext context = new ProtocolContext() {
        };
        DeviceConnectionManager.getInstance().addConnectionListener(new DeviceConnectionListener() {
            public void newConnection(DeviceIdentifier id) {
                print("new", id);
                DeviceConnection c = DeviceConnectionManager.getInstance().getDeviceConnection(id);
                if (c instanceof DirectConnectTransport) {
                    addDcConnection((DirectConnectTransport) c);
                }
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
                addDcConnection(transport);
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

    /** Calls the device that args name: aic ADDRESS DEVICE-ID, or dc HOST PORT DEVICE-ID. */
    private void call(String[] args) {
        try {
            if (args[0].equals("aic")) {
                edp.getConnectionMechanism().connectImpl(new ConnectionProperties(new DeviceID(args[2]),
                    InetAddress.getByName(args[1]), MT.CLIENT_PORT, "en://" + args[1] + "/"));
            } else {
                new DirectConnectInitiator().connect(new ConnectionProperties(new DeviceID(args[3]),
                    InetAddress.getByName(args[1]), Integer.parseInt(args[2]), null));
            }
        } catch (Exception e) {
            System.out.println("call failed: " + e);
        }
    }

    /** Prints each reply of the connection, and sends it the commands that follow. */
    private void addDcConnection(final DirectConnectTransport transport) {
        transport.setReplyHandler(new ReplyHandler() {
            public boolean handle(byte[] reply) {
                System.out.println("reply " + new String(reply, StandardCharsets.ISO_8859_1).trim());
                return true;
            }

            public String getName() {
                return "ExampleHost";
            }
        });
        dcConnections.add(transport);
    }

    /** Sends the line as a command to each open DirectConnect connection; a closed one is dropped. */
    private void send(String line) {
        for (DirectConnectTransport transport : dcConnections) {
            try {
                new TextCommand(line).execute(transport);
            } catch (IOException e) {
                System.out.println("DC connection " + transport.getDeviceID() + " dropped: " + e.getMessage());
                dcConnections.remove(transport);
            }
        }
    }

    private static void print(String what, DeviceIdentifier id) {
        DeviceConnection c = DeviceConnectionManager.getInstance().getDeviceConnection(id);
        System.out.println(what + " connection " + id + " type " + (c == null ? "?" : c.getDeviceType())
            + " transport " + (c == null ? "?" : c.getTransportName()));
    }

    public static void main(String[] args) throws Exception {
        final ExampleHost host = new ExampleHost();
        host.start();
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        if (args.length > 0) {
            host.call(args);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
        String line;
        while ((line = in.readLine()) != null) {
            host.send(line);
        }
        Thread.currentThread().join();
    }
}
