package net.syralia.stubs;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.syralia.edp.common.MT;
import net.syralia.edp.common.SecurityListener;
import net.syralia.edp.common.en.Handler;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.common.security.ClientStateMachineFactory;
import net.syralia.edp.common.security.Security;
import net.syralia.edp.server.ConnectionControl;
import net.syralia.protocol.common.DeviceID;
import net.syralia.util.lang.ByteUtil;

/**
 * STAND-IN, not part of the server: plays one embedded device against the server over a Link.
 * It sends its EDP version, runs the client side of security with the project's Security and
 * ClientStateMachineFactory, sends discovery (device type, destination for EDP 0x100), the
 * connection report and the redirect report of the connection control facility and init done,
 * then hands facility data to DeviceFacilities and closes when the server says disconnect or
 * redirect.
 * <p>
 * Run: Device mt|aic|mdh [key=value ...], keys as in Options (host, port, id, url, type, mt, edp,
 * idscheme, keysize, secret, scheme, ip). mt connects to host:port; aic waits on
 * 127.0.0.1:3198 for the server to call and plays the device as the receiver; mdh sends HTTP
 * requests to the MDH servlet at host:port under the connection ID id.
 */
public class Device implements SecurityListener, IncomingMessageReceiver, OutgoingMessageReceiver {

    /** Discovery opcodes. */
    private static final byte OP_PAYLOAD = 0;
    private static final byte OP_DESTINATION = 3;
    private static final byte OP_DEVICE_TYPE = 4;
    private static final byte OP_INIT_DONE = 5;
    private static final int CC = 0xFFFF;

    /** What the device is and how it talks. */
    public static class Options {
        public String host = "127.0.0.1";
        public int port = MT.SERVER_PORT;
        public String id = "00000000-00000000-00000000-00000001";
        public String url = "en://127.0.0.1/device";
        public String type = "stand-in";
        /** MT version of the link, 1 or 2. */
        public int mt = 2;
        public int edp = 0x120;
        /** ID verification: 0 simple, 1 crypto. */
        public int idScheme = 0;
        public byte keySize = 16;
        public String secret = "";
        /** Security scheme of what the device sends after the handshake: 0 clear, 1 AES. */
        public byte scheme = 0;
        /** The IP address the connection report gives. */
        public String ip = "127.0.0.1";

        public static Options parse(String[] args, int from) {
            Options o = new Options();
            for (int i = from; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                String key = args[i].substring(0, eq);
                String value = args[i].substring(eq + 1);
                switch (key) {
                    case "host": o.host = value; break;
                    case "port": o.port = Integer.decode(value); break;
                    case "id": o.id = value; break;
                    case "url": o.url = value; break;
                    case "type": o.type = value; break;
                    case "mt": o.mt = Integer.decode(value); break;
                    case "edp": o.edp = Integer.decode(value); break;
                    case "idscheme": o.idScheme = Integer.decode(value); break;
                    case "keysize": o.keySize = Byte.decode(value); break;
                    case "secret": o.secret = value; break;
                    case "scheme": o.scheme = Byte.decode(value); break;
                    case "ip": o.ip = value; break;
                    default: throw new IllegalArgumentException("Unknown option " + key);
                }
            }
            return o;
        }
    }

    private final Options o;
    /** The device's facilities, which tests drive and watch. */
    public final DeviceFacilities facilities;
    /** True when the server called this device (AIC). */
    private boolean aic = false;
    private Link link;
    private Security security;

    /** Counted down when the session has ended. */
    public final CountDownLatch ended = new CountDownLatch(1);
    /** The server's answer to the EDP version: 0 ok, 1 refused; -1 before it came. */
    public volatile int versionReply = -1;
    /** What ended the session: "closed" by the server, "disconnect", "redirect", "version N", "security failure" or an error. */
    public volatile String ending;
    /** The destinations of the server's redirect. */
    public volatile List<String> redirect;
    /** The id and destination the server gave in the handshake (AIC). */
    public volatile DeviceID receivedId;
    public volatile URL receivedUrl;

    public Device(Options o) {
        this.o = o;
        this.facilities = new DeviceFacilities(this);
    }

    /** Runs the session over link on a new thread. */
    public Device begin(final Link link) {
        thread(() -> run(link));
        return this;
    }

    /** AIC: on a new thread, takes the server's call on server and runs the session as the called device. */
    public Device answer(final ServerSocket server) {
        aic = true;
        thread(() -> {
            try {
                run(new MtLink(server.accept(), o.mt));
            } catch (Exception e) {
                end(e.toString());
                ended.countDown();
            }
        });
        return this;
    }

    /** The socket on which an AIC device waits for the server: 127.0.0.1 and the MT client port. */
    public static ServerSocket listenAic() throws IOException {
        return new ServerSocket(MT.CLIENT_PORT, 1, InetAddress.getByName("127.0.0.1"));
    }

    /** Runs the session over link until it ends. */
    public void run(Link link) {
        this.link = link;
        try {
            byte[] version = new byte[4];
            ByteUtil.setMultiByte(version, 0, 4, o.edp);
            link.send(version);
            versionReply = link.receive()[0];
            if (versionReply != 0) {
                end("version " + versionReply);
                link.receive(); // waits for the server to close
                return;
            }
            security = new Security(new ClientStateMachineFactory());
            security.setIDVerificationScheme(o.idScheme);
            security.setKeySize(o.keySize);
            security.setSharedSecret(o.secret);
            security.setProtocolVersion(o.edp);
            security.setAICFlag(aic);
            security.setDeviceID(new DeviceID(o.id));
            security.setDestinationURL(o.url);
            security.addSecurityListener(this);
            security.setIncomingMessageReceiver(this);
            security.setOutgoingMessageReceiver(this);
            security.start();
            while (true) {
                security.receiveIncomingMessage(new MessageImpl(link.receive()));
            }
        } catch (Exception e) {
            end(e instanceof EOFException ? "closed" : e.toString());
        } finally {
            close();
            ended.countDown();
        }
    }

    /** Sends data to facility code on its multiplexer subchannel, with the options' scheme. */
    public void send(int code, byte[] data) {
        send(code, data, o.scheme);
    }

    public void send(int code, byte[] data, byte scheme) {
        byte[] m = new byte[3 + data.length];
        m[0] = OP_PAYLOAD;
        ByteUtil.setMultiByte(m, 1, 2, code);
        System.arraycopy(data, 0, m, 3, data.length);
        discovery(m, scheme);
    }

    /** Ends the session from the device's side. */
    public void close() {
        try {
            if (link != null) {
                link.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    // SecurityListener

    public void securityDone(DeviceID id) {
        discovery(string(OP_DEVICE_TYPE, o.type), o.scheme);
        if (o.edp == 0x100) {
            discovery(string(OP_DESTINATION, o.url), o.scheme);
        }
        byte[] report = new byte[5];
        report[0] = ConnectionControl.OP_CONNECTION_REPORT;
        try {
            System.arraycopy(InetAddress.getByName(o.ip).getAddress(), 0, report, 1, 4);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        send(CC, report);
        send(CC, new byte[] { ConnectionControl.OP_REDIRECT_REPORT });
        discovery(new byte[] { OP_INIT_DONE }, o.scheme);
    }

    public void securityFailure() {
        end("security failure");
        close();
    }

    public void deviceIDArrived(DeviceID deviceID) {
        receivedId = deviceID;
    }

    public void destinationURLArrived(URL destinationURL) {
        receivedUrl = destinationURL;
    }

    // What Security passes up: discovery messages of the server.

    public void receiveIncomingMessage(Message m) {
        byte[] d = m.getData();
        if (d.length < 3 || d[0] != OP_PAYLOAD) {
            return;
        }
        int code = ByteUtil.getMultiByte(d, 1, 2);
        byte[] data = new byte[d.length - 3];
        System.arraycopy(d, 3, data, 0, data.length);
        if (code == CC) {
            control(data);
        } else {
            Byte scheme = (Byte) m.getParameter("secure");
            facilities.handle(code, data, scheme == null ? 0 : scheme.byteValue());
        }
    }

    // What Security sends down: to the link.

    public void receiveOutgoingMessage(Message m) {
        try {
            link.send(m.getData());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The link is open before Security starts; there is nothing more to start. */
    public void start() {
    }

    public void stop() {
    }

    public void apply(ReceiverVisitor v) {
    }

    private void control(byte[] data) {
        if (data[0] == ConnectionControl.OP_DISCONNECT) {
            end("disconnect");
            close();
        } else if (data[0] == ConnectionControl.OP_REDIRECT) {
            List<String> list = new ArrayList<>();
            int off = 2;
            for (int i = 0; i < data[1]; i++) {
                int len = ByteUtil.getMultiByte(data, off, 2);
                list.add(new String(data, off + 2, len));
                off += 2 + len;
            }
            redirect = list;
            end("redirect");
            close();
        }
    }

    private synchronized void discovery(byte[] data, byte scheme) {
        Message m = new MessageImpl(data);
        m.setParameter("secure", Byte.valueOf(scheme));
        security.receiveOutgoingMessage(m);
    }

    private static byte[] string(byte opcode, String s) {
        byte[] b = s.getBytes();
        byte[] m = new byte[3 + b.length];
        m[0] = opcode;
        ByteUtil.setMultiByte(m, 1, 2, b.length);
        System.arraycopy(b, 0, m, 3, b.length);
        return m;
    }

    private synchronized void end(String why) {
        if (ending == null) {
            ending = why;
        }
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "Device");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "";
        Options o = Options.parse(args, 1);
        Handler.install();
        Device d = new Device(o);
        if (mode.equals("mt")) {
            d.run(MtLink.connect(o.host, o.port, o.mt));
        } else if (mode.equals("mdh")) {
            d.run(new MdhLink(o.host, o.port, o.id));
        } else if (mode.equals("aic")) {
            try (ServerSocket server = listenAic()) {
                d.answer(server).ended.await();
            }
        } else {
            System.err.println("Usage: Device mt|aic|mdh [key=value ...]");
            System.exit(2);
        }
        System.out.println("Session ended: " + d.ending);
    }
}
