/*
 * Exercises each facility of an EDP device connection against a connected device stub, plus a few
 * facilities built on their own. One device connects once for the whole class. Before the host
 * starts, System.err is teed into an in-memory log, so facilities that only print about unexpected
 * opcodes can be checked by searching that log. Requests sent by the host are read back from the
 * stub's per-facility queue with take, and messages from the stub are sent with device.send. Each
 * test's listener releases the semaphore heard, so the test can wait for the callback before
 * reading the facility's buffered copy.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.SyncMessageAdapter;
import net.syralia.stubs.Device;
import net.syralia.stubs.DeviceFacilities;

@Timeout(60)
class FacilitiesTest {

    private static final String ID = "00000000-00000000-00000000-00043004";
    /**
     * Guarded by its own monitor: the teed err stream writes into it from server threads while
     * logged reads it.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Device device;
    private static EDPDeviceConnection connection;
    /**
     * Not static, so each test starts with no permits, and awaitHeard consumes exactly one permit
     * per listener call.
     */
    private final Semaphore heard = new Semaphore(0);

    @BeforeAll
    static void connect() throws Exception {
        // The original stream is kept so output still shows on the console as well as in log.
        final PrintStream err = System.err;
        // Installed before TestHost is created so no line printed during setup or later is missed;
        // autoflush is on.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        TestHost host = new TestHost(43004, TestHost.NO_SECURITY);
        device = host.connect(TestHost.options(ID, host.port));
        host.await("new " + ID);
        connection = (EDPDeviceConnection) TestHost.connection(ID);
    }

    private void awaitHeard() throws InterruptedException {
        assertTrue(heard.tryAcquire(5, TimeUnit.SECONDS), "the listener heard nothing");
    }

    private byte[] take(int code) throws InterruptedException {
        // Waits up to 5000 ms for the next payload the device got on the given facility code.
        return device.facilities.take(code, 5000);
    }

    @Test
    void messagePassingWriteReachesTheDeviceAndItsMessageTheListenerAndRead() throws Exception {
        MessagePassing mp = (MessagePassing) connection.getFacility(EDPDeviceConnection.FAC_MP);
        mp.setMessageListener(m -> heard.release());
        mp.write("ping".getBytes());
        assertArrayEquals("ping".getBytes(), take(DeviceFacilities.MP));
        awaitHeard();
        assertArrayEquals("ping".getBytes(), mp.read());
    }

    @Test
    void pinsRoundTripWithTheDeviceAndAChangeAlertsTheListener() throws Exception {
        PIO pio = (PIO) connection.getFacility(EDPDeviceConnection.FAC_PIO);
        pio.setPIOPinChangeAlertListener(p -> heard.release());
        boolean[] pins = new boolean[16];
        boolean[] values = new boolean[16];
        pins[1] = pins[9] = pins[10] = values[1] = values[10] = true;
        // readPins refuses a 12-element array with null, and writePins with 12-element arrays
        // sends nothing, so the device must see neither call.
        assertNull(pio.readPins(new boolean[12]));
        pio.writePins(new boolean[12], new boolean[12]);
        pio.writePins(pins, values);
        // the refused arrays sent nothing: the write is the first request the device got
        assertArrayEquals(new byte[] {2, 0x40, 0x60, 0x40, 0x20}, take(DeviceFacilities.PIO));
        awaitHeard();
        // The read asks for all 16 pins and must return the written values: pins 1 and 10 high,
        // pin 9 low, the rest low.
        boolean[] all = new boolean[16];
        java.util.Arrays.fill(all, true);
        assertArrayEquals(values, pio.readPins(all));
        assertArrayEquals(new byte[] {0, (byte) 0xFF, (byte) 0xFF}, take(DeviceFacilities.PIO));
    }

    @Test
    void aPinReadAndAPinWriteWaitingTogetherEachTakeTheirOwnResponse() throws Exception {
        // Taken receives what PIO sends, and each take blocks until the next request has gone out,
        // which is what orders the reader and writer threads.
        TestHost.Taken sent = new TestHost.Taken();
        PIO pio = new PIO(sent);
        boolean[] pins = new boolean[8];
        Object[] read = new Object[1];
        Thread reader = new Thread(() -> read[0] = pio.readPins(pins));
        reader.start();
        sent.take();
        // The writer gets the lock only once the reader waits for its response.
        Thread writer = new Thread(() -> pio.writePins(pins, pins));
        writer.start();
        sent.take();
        // The response {3} releases only the writer, which is why it is joined first; the reader
        // keeps waiting for {1, 0x80}, whose result has only pin 0 high.
        pio.receiveIncomingMessage(new MessageImpl(new byte[] {3}));
        writer.join();
        pio.receiveIncomingMessage(new MessageImpl(new byte[] {1, (byte) 0x80}));
        reader.join();
        boolean[] high = new boolean[8];
        high[0] = true;
        assertArrayEquals(high, (boolean[]) read[0]);
    }

    @Test
    void readsInterruptedWhileWaitingEndWithNullAndKeepTheInterrupt() throws Exception {
        assertInterruptedReadGivesNull(() -> new PIO(new TestHost.Taken()).readPins(new boolean[8]));
        assertInterruptedReadGivesNull(() -> new Logging().read());
        assertInterruptedReadGivesNull(() -> new TransparentSerial().read());
        assertInterruptedReadGivesNull(() -> new RCIFacility().read());
        assertInterruptedReadGivesNull(() -> new MessagePassing().read());
        assertInterruptedReadGivesNull(() -> new LoopBackFacility().read());
        assertInterruptedReadGivesNull(() -> new SyncMessageAdapter().getIncomingMessage());
    }

    private static void assertInterruptedReadGivesNull(Callable<Object> read) throws Exception {
        // got[0] starts non-null, so assertNull passes only if the read really returned null.
        // got[1] records whether the interrupt flag survived, and an exception lands in got[0] and
        // fails the check.
        Object[] got = {"nothing", null};
        Thread t = new Thread(() -> {
            try {
                got[0] = read.call();
                got[1] = Thread.currentThread().isInterrupted();
            } catch (Exception e) {
                got[0] = e;
            }
        });
        t.start();
        // Spins until the thread is parked in a wait, so the interrupt hits the blocking read and
        // does not arrive before it starts.
        while (t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        t.interrupt();
        // The join is limited to 10 s; a read that ignores the interrupt leaves "nothing" in
        // got[0], and the assertion fails.
        t.join(10000);
        assertNull(got[0]);
        assertEquals(Boolean.TRUE, got[1]);
    }

    @Test
    void loggingOpcodesReachTheDeviceAndItsLogLinesTheListenerAndRead() throws Exception {
        Logging logging = (Logging) connection.getFacility(EDPDeviceConnection.FAC_LOG);
        logging.setLoggingListener(() -> heard.release());
        logging.enable();
        // enable shows up on the device as opcode 1 on the log facility, and disable further down
        // as opcode 0.
        assertArrayEquals(new byte[] {1}, take(DeviceFacilities.LOG));
        // The device's loop message is echoed back, and the server also writes a log line about
        // it, which the logging listener hears.
        device.send(DeviceFacilities.LOOP, new byte[] {5});
        assertArrayEquals(new byte[] {5}, take(DeviceFacilities.LOOP));
        awaitHeard();
        logging.disable();
        assertArrayEquals(new byte[] {0}, take(DeviceFacilities.LOG));
        // The line read back names the byte count and opcode of the loop message sent above.
        assertEquals("received 1 bytes on 0xff01, opcode 5", new String(logging.read()));
    }

    @Test
    void loopbackReturnsWhatTheDeviceSendsAndDeviceLoopQueuesWhatComesBack() throws Exception {
        device.send(DeviceFacilities.LOOP, new byte[] {9, 8, 7});
        assertArrayEquals(new byte[] {9, 8, 7}, take(DeviceFacilities.LOOP));

        // DLOOP runs the other way: the host writes, the device returns the bytes, and both the
        // listener and read see them.
        LoopBackFacility dloop = (LoopBackFacility) connection.getFacility(EDPDeviceConnection.FAC_DLOOP);
        dloop.setMessageListener(f -> heard.release());
        dloop.write(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, take(DeviceFacilities.DLOOP));
        awaitHeard();
        assertArrayEquals(new byte[] {1, 2, 3}, dloop.read());
    }

    @Test
    void fileTransferDdiAndConfigurationLogWhatTheyTake() throws Exception {
        device.send(DeviceFacilities.FT, new byte[] {7, 0});
        device.send(DeviceFacilities.DDI, new byte[] {8});
        device.send(DeviceFacilities.CFG, new byte[] {9, 0, 0});
        String[] lines = {"FTFacility: Received unexpected File Transfer facility message opcode: 7",
            "DDIFacility: Received unexpected DDI facility message opcode: 8 (1 bytes)",
            "Configuration: Received unexpected Configuration facility message opcode: 9 (3 bytes)"};
        // All three lines share one 5 s deadline, and each is polled every 20 ms until it appears
        // in the teed stderr.
        long end = System.currentTimeMillis() + 5000;
        for (String line : lines) {
            while (!logged(line)) {
                assertTrue(System.currentTimeMillis() < end, "not logged: " + line);
                Thread.sleep(20);
            }
        }
    }

    private static boolean logged(String line) {
        synchronized (log) {
            return log.toString().contains(line);
        }
    }
}
