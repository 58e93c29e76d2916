/*
 * Drives the RCI facility of one connection against a stub device that answers each request with
 * the same text, its tags renamed rci_reply, and queues each packet it gets. The device and
 * facility are static and shared by every test, so a test that turns compression on turns it off
 * again, and one that holds replies releases them. take waits 5 s for the next RCI packet; reply
 * reads the next reply within 5 s and requires response code 0.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.syralia.stubs.Device;
import net.syralia.stubs.DeviceFacilities;

@Timeout(60)
class RCIFacilityTest {

    private static final String ID = "00000000-00000000-00000000-00043002";
    /**
     * The request is 13 + 4000 + 14 = 4027 characters, long enough to need several packets.
     */
    private static final String REQUEST = "<rci_request>" + "x".repeat(4000) + "</rci_request>";
    private static Device device;
    private static RCIFacility rci;

    @BeforeAll
    static void connect() throws Exception {
        TestHost host = new TestHost(43002, TestHost.NO_SECURITY);
        device = host.connect(TestHost.options(ID, host.port));
        host.await("new " + ID);
        rci = (RCIFacility) ((EDPDeviceConnection) TestHost.connection(ID))
            .getFacility(EDPDeviceConnection.FAC_RCI);
    }

    private static byte[] take() throws InterruptedException {
        byte[] packet = device.facilities.take(DeviceFacilities.RCI, 5000);
        assertNotNull(packet);
        return packet;
    }

    private static String reply() {
        RCIReply reply = (RCIReply) rci.read(5000);
        assertEquals(0, reply.getResponseCode());
        return new String(reply.getData());
    }

    @Test
    void aLargeRequestGoesInPacketsAndTheReplyComesBackWhole() throws Exception {
        rci.disableCompression();
        rci.sendRequest(REQUEST.getBytes());
        byte[] start = take();
        byte[] data = take();
        byte[] end = take();
        // Packets start with 1, then 2, then 3; the second byte of the first packet is 0 here and
        // 0xFF once compression is on.
        assertEquals(Arrays.asList(1, 0, 2, 3), Arrays.asList((int) start[0], (int) start[1], (int) data[0], (int) end[0]));
        assertEquals(1500, start.length);
        assertEquals(1500, data.length);
        // The three packets carry the request plus 8 header bytes: 4027 + 8 = 4035, so the last
        // packet holds 1035.
        assertEquals(REQUEST.length() + 6 + 2, start.length + data.length + end.length);
        assertEquals(REQUEST.replace("rci_request", "rci_reply"), reply());
    }

    @Test
    void theCapabilityExchangeLetsRequestsGoCompressed() throws Exception {
        device.facilities.sendCapabilityRequest();
        assertArrayEquals(new byte[] {(byte) 0xB0, 0, 1, (byte) 0xFF}, take());
        rci.enableCompression();
        rci.sendRequest(REQUEST.getBytes());
        byte[] start = take();
        // Turned off before the asserts so that a failure still leaves later tests uncompressed.
        rci.disableCompression();
        assertEquals(1, start[0]);
        assertEquals((byte) 0xFF, start[1]);
        assertTrue(start.length < 200, "not compressed");
        assertEquals(REQUEST.replace("rci_request", "rci_reply"), reply());
    }

    @Test
    void whilePendingASecondRequestFailsAndAfterTimeOutTheLateReplyIsDropped() throws Exception {
        device.facilities.holdReplies(true);
        rci.sendRequest("<rci_request>1</rci_request>".getBytes());
        take();
        // Request 1 is still unanswered, so a second send is refused with IOException.
        assertThrows(IOException.class, () -> rci.sendRequest("<rci_request>2</rci_request>".getBytes()));
        // Timing out clears the pending request, so the reply released next arrives late and must
        // be dropped.
        rci.notifyTimeOut();
        device.facilities.holdReplies(false);
        // the capability answer comes after the late reply was handled
        device.facilities.sendCapabilityRequest();
        take();
        // Nothing to read with a zero wait shows the late reply was discarded.
        assertNull(rci.read(0));

        // A new request now succeeds, so the timeout also ended the pending state.
        rci.sendRequest("<rci_request>3</rci_request>".getBytes());
        take();
        assertEquals("<rci_reply>3</rci_reply>", reply());
    }

    @Test
    void aListenerMaySendTheNextRequestAsSoonAsItHasReadTheReply() throws Exception {
        AtomicReference<Object> first = new AtomicReference<>();
        rci.setMessageListener(facility -> {
            // a notice of an earlier test's reply, already read, leaves nothing to read
            Object reply = rci.read(0);
            if (reply == null) {
                return;
            }
            // The listener removes itself before sending request 5, so reply 5 stays unread for
            // reply() below.
            rci.setMessageListener(null);
            first.set(reply);
            try {
                rci.sendRequest("<rci_request>5</rci_request>".getBytes());
            } catch (IOException e) {
                first.set(e);
            }
        });
        rci.sendRequest("<rci_request>4</rci_request>".getBytes());
        // The two packets are requests 4 and 5, each short enough for one packet.
        take();
        take();
        assertEquals("<rci_reply>5</rci_reply>", reply());
        // first holds reply 4; had the listener's send failed it would hold the IOException and
        // this cast would fail.
        assertEquals("<rci_reply>4</rci_reply>", new String(((RCIReply) first.get()).getData()));
    }

    @Test
    void aRequestTheDeviceCannotParseGetsItsClientErrorAsResponseCode() throws Exception {
        // The request has no closing tag.
        rci.sendRequest("<rci_request>".getBytes());
        take();
        RCIReply reply = (RCIReply) rci.read(5000);
        // The device's parse error comes through as the response code, with an empty body.
        assertEquals(DeviceFacilities.CLIENT_ERROR_PARSE, reply.getResponseCode());
        assertEquals(0, reply.getData().length);
    }
}
