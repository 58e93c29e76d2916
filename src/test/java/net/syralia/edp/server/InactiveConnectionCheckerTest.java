/*
 * Checks that, after shutdownConnection, the scheduled inactivity checker closes a connection that
 * stays silent but leaves one alone while it keeps sending. The system properties are set before
 * TestHost starts. A wait of 300 with sends 100 ms apart makes the 15 sends span five check
 * periods (1500 ms). shutDown waits for registration, calls shutdownConnection and returns the
 * protocol object whose checker trigger the second test looks up in the Quartz scheduler.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.quartz.impl.StdSchedulerFactory;

import net.syralia.stubs.Device;
import net.syralia.stubs.DeviceFacilities;

/**
 * shutdownConnection() with server.stop.inactive.connections=true: the Quartz checker closes
 * silent connections.
 */
@Timeout(60)
class InactiveConnectionCheckerTest {

    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("server.stop.inactive.connections", "true");
        System.setProperty("server.inactive.wait", "300");
        host = new TestHost(45511, TestHost.NO_SECURITY);
    }

    private DeviceProtocol shutDown(String id) throws Exception {
        host.await("new " + id);
        DeviceProtocol dp = (DeviceProtocol) TestHost.connection(id);
        dp.shutdownConnection();
        return dp;
    }

    @Test
    void silentConnectionIsClosed() throws Exception {
        String id = "00000000-00000000-00000000-00000B01";
        Device d = host.connect(TestHost.options(id, host.port));
        shutDown(id);
        // The checker must end the session within 10 s, and the stub must record "closed" rather
        // than a host "disconnect".
        assertTrue(d.ended.await(10, TimeUnit.SECONDS), "the checker did not close the connection");
        assertEquals("closed", d.ending);
        host.await("lost " + id);
    }

    @Test
    void connectionThatKeepsSendingStaysOpenUntilItCloses() throws Exception {
        String id = "00000000-00000000-00000000-00000B11";
        Device d = host.connect(TestHost.options(id, host.port));
        DeviceProtocol dp = shutDown(id);
        String trigger = DeviceProtocol.getTriggerName(dp.accKey);
        // The trigger is named from accKey in the TRIGGER_PROT group, and its presence shows the
        // checker is scheduled.
        assertNotNull(new StdSchedulerFactory().getScheduler().getTrigger(trigger, DeviceProtocol.TRIGGER_PROT));

        // five check periods with traffic every 100 ms
        for (int i = 0; i < 15; i++) {
            d.send(DeviceFacilities.LOOP, new byte[] { (byte) i });
            Thread.sleep(100);
        }
        // Steady traffic kept the checker from acting: the stub has no ending and the same object
        // is still registered.
        assertNull(d.ending);
        assertSame(dp, TestHost.connection(id));

        d.close();
        host.await("lost " + id);
        // transportClosed has stopped the checker
        assertNull(new StdSchedulerFactory().getScheduler().getTrigger(trigger, DeviceProtocol.TRIGGER_PROT));
    }
}
