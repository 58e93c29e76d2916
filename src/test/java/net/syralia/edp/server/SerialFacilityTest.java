/*
 * Drives the transparent serial facility of one connection against a stub device that loops data
 * back and answers settings and signal requests. Every status callback puts a kind and a value
 * into one queue, and next takes them strictly in order. Each test must therefore consume every
 * event it causes, or the next test reads a stale one. device, ts and the queue are static and
 * shared by all tests.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.syralia.edp.common.ts.*;
import net.syralia.stubs.Device;
import net.syralia.stubs.DeviceFacilities;

@Timeout(60)
class SerialFacilityTest {

    private static final String ID = "00000000-00000000-00000000-00043003";
    private static Device device;
    private static TransparentSerial ts;
    private static final LinkedBlockingQueue<Object[]> status = new LinkedBlockingQueue<>();

    @BeforeAll
    static void connect() throws Exception {
        TestHost host = new TestHost(43003, TestHost.NO_SECURITY);
        device = host.connect(TestHost.options(ID, host.port));
        host.await("new " + ID);
        ts = (TransparentSerial) ((EDPDeviceConnection) TestHost.connection(ID))
            .getFacility(EDPDeviceConnection.FAC_TS[0]);
        // Every callback only tags its argument; the checks happen in the tests.
        ts.setStatusListener(new SerialPortStatusChangedListener() {
            public void breakReceived(Break b) { status.add(new Object[] {"break", b}); }
            public void settingsReadReceived(Settings s) { status.add(new Object[] {"read", s}); }
            public void settingsWriteReceived(Settings s) { status.add(new Object[] {"written", s}); }
            public void settingsWriteFailed(Settings s) { status.add(new Object[] {"failed", s}); }
            public void signalsReadReceived(SignalsReadReply r) { status.add(new Object[] {"signals", r}); }
            public void signalsWriteReceived(SignalsWriteReply r) { status.add(new Object[] {"set", r}); }
            public void signalsAlertReceived(SignalsAlert a) { status.add(new Object[] {"alert", a}); }
        });
    }

    private static Object next(String kind) throws InterruptedException {
        // Waits 5 s; a missing event or one of another kind fails the test.
        Object[] e = status.poll(5, TimeUnit.SECONDS);
        assertNotNull(e, "no " + kind);
        assertEquals(kind, e[0]);
        return e[1];
    }

    private static void assertSettings(Settings expected, Settings actual) {
        // Compared as arrays so that a failure shows all five fields at once.
        assertArrayEquals(new int[] {expected.getBaudRate(), expected.getDataBits(), expected.getParity(),
                expected.getStopBits(), expected.getFlowControl()},
            new int[] {actual.getBaudRate(), actual.getDataBits(), actual.getParity(),
                actual.getStopBits(), actual.getFlowControl()});
    }

    @Test
    void dataAndBreakGoOutAndComeBackThroughTheDevicesLoopedLine() throws Exception {
        ts.write("abc".getBytes());
        // The device gets the data behind a leading 0 byte.
        assertArrayEquals(new byte[] {0, 'a', 'b', 'c'}, device.facilities.take(DeviceFacilities.TS, 5000));
        assertArrayEquals("abc".getBytes(), ts.read(5000));
        // The loop sends back one copy only.
        assertNull(ts.read(100));

        ts.sendBreak(new Break(40000));
        // 40000 is 0x9C40, sent after a leading 2 with the high byte first.
        assertArrayEquals(new byte[] {2, (byte) 0x9C, 0x40}, device.facilities.take(DeviceFacilities.TS, 5000));
        assertEquals(40000, ((Break) next("break")).getDuration());
    }

    @Test
    void settingsAndSignalsReachTheDeviceAndItsRepliesTheListener() throws Exception {
        Settings s = new Settings(115200, 7, 2, 2, 1);
        ts.sendSettingsWrite(s);
        // The settings the device confirms, and then reports on read, equal those written.
        assertSettings(s, (Settings) next("written"));
        ts.sendSettingsRead();
        assertSettings(s, (Settings) next("read"));

        // only line 0 of the changed lines 0 and 2 is watched
        ts.sendSignalsAlertMask(new SignalsAlertMask(0x3));
        // The alert still carries the whole signal word 0x80000005, bit 31 included, while changed
        // is cut to 0x3 & 0x5 = 0x1.
        ts.sendSignalsWrite(new SignalsWriteRequest(0x80000005, 0x80000005));
        assertEquals(0x80000005, ((SignalsWriteReply) next("set")).getSignals());
        SignalsAlert alert = (SignalsAlert) next("alert");
        assertEquals(0x80000005, alert.getSignals());
        assertEquals(0x1, alert.getChanged());
        ts.sendSignalsRead();
        assertEquals(0x80000005, ((SignalsReadReply) next("signals")).getSignals());
    }

    @Test
    void aRefusedSettingsWriteReachesSettingsWriteFailedWithTheKeptSettings() throws Exception {
        // Nine data bits are refused, and the callback gets the settings the device kept.
        ts.sendSettingsWrite(new Settings(9600, 9, 0, 1, 0));
        Settings kept = (Settings) next("failed");
        ts.sendSettingsRead();
        assertSettings(kept, (Settings) next("read"));
        assertNotEquals(9, kept.getDataBits());
    }
}
