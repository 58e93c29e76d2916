/*
 * Runs a standalone check of Security by registering one TestSecurity object as both its outgoing
 * and incoming receiver, so whatever Security passes on comes back to this class. main sends three
 * plain payloads (empty, one byte, seven bytes) down the outgoing path and three zero-prefixed
 * payloads up the incoming path. The static test field must be set before each send, because both
 * receiver callbacks pick their expected result from it. Any mismatch logs and ends the process.
 */
package net.syralia.edp.common;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.common.security.Security;
import net.syralia.util.TestUtil;
import net.syralia.util.log.Log;

public class TestSecurity implements OutgoingMessageReceiver, 
        IncomingMessageReceiver {

    // test modes
    private final static int TEST_0 = 0;
    private final static int TEST_1 = 1;
    private final static int TEST_MANY = 2;

    // current test
    private static int test;
    
    // test messages
    private static byte[] d0;
    private static byte[] d0e;
    private static byte[] d1;
    private static byte[] d1e;
    private static byte[] dMany;
    private static byte[] dManye;

    public static void main(String[] args) {

        // Setup
        TestSecurity res = new TestSecurity();
        Security security = new Security();
        security.setOutgoingMessageReceiver(res);
        security.setIncomingMessageReceiver(res);
        
        // Setup test messages
        d0 = new byte[0];
        MessageImpl md0 = new MessageImpl(d0);
        // The "e" arrays are the plain arrays with a leading zero byte, the form the outgoing
        // check expects Security to produce and the incoming path is fed.
        d0e = new byte[1];
        d0e[0] = 0;
        MessageImpl md0e = new MessageImpl(d0e);
        d1 = new byte[1];
        d1[0] = 13;
        MessageImpl md1 = new MessageImpl(d1);
        d1e = new byte[2];
        d1e[0] = 0;
        d1e[1] = 13;
        MessageImpl md1e = new MessageImpl(d1e);
        dMany = new byte[7];
        for (int i = 0; i < dMany.length; i++) {
            dMany[i] = (byte)(14+i);
        }
        MessageImpl mdMany = new MessageImpl(dMany);
        dManye = new byte[8];
        // Starting at 1 leaves dManye[0] at Java's default zero, and element i holds 14+i-1, so
        // dManye is 0,14,15,...,20, which is dMany shifted right by one.
        for (int i = 1; i < dManye.length; i++) {
            dManye[i] = (byte)(14+i-1);
        }
        MessageImpl mdManye = new MessageImpl(dManye);

        // Test outgoing messages
        test = TEST_0;
        security.receiveOutgoingMessage(md0);
        test = TEST_1;
        security.receiveOutgoingMessage(md1);
        test = TEST_MANY;
        security.receiveOutgoingMessage(mdMany);

        // Test incoming messages
        test = TEST_0;
        security.receiveIncomingMessage(md0e);
        test = TEST_1;
        security.receiveIncomingMessage(md1e);
        test = TEST_MANY;
        security.receiveIncomingMessage(mdManye);
    }

    // interface OutgoingMessageReceiver
    public void receiveOutgoingMessage(Message message) {
        byte[] data = message.getData();
        // This check runs before the switch, so every outgoing case needs a zero first byte; an
        // empty array here would throw ArrayIndexOutOfBoundsException rather than reach fail.
        if (data[0] != 0) {
            fail("Expected security type zero (plaintext).");
        }
        switch (test) {
        case TEST_0:
            if (data.length != 1) {
                fail("Expected length 1 for encrypted outgoing message 0");
            }
            break;
        case TEST_1:
            if (data.length != 2) {
                fail("Expected length 2 for encrypted outgoing message 1");
            }
            if (data[1] != 13) {
                fail("Expected value 13 for outgoing message 1");
            }
            break;
        case TEST_MANY:
            if (data.length != 8) {
                fail("Expected length 8 for encrypted outgoing message many");
            }
            // Byte i+1 of the output must equal dMany[i], that is 14+i; the values stay at most
            // 20, so the byte-to-int comparison needs no sign handling.
            for (int i = 0; i < 7; i++) {
                if (data[i+1] != 14+i) {
                    fail("Expected value "+(14+i)+" for outgoing message many, spot "+i);
                }
            }
            break;
        default:
            fail("Unknown test "+test);
        }
    }
	
    // interface IncomingMessageReceiver
    public void receiveIncomingMessage(Message message) {
        byte[] data = message.getData();
        // Incoming output must match the plain arrays exactly, so the leading zero byte is
        // expected to be gone.
        switch (test) {
        case TEST_0:
            if (!TestUtil.byteArraysEqual(data, d0)) {
                fail(TestUtil.generateComparison(data, d0));
            }
            break;
        case TEST_1:
            if (!TestUtil.byteArraysEqual(data, d1)) {
                fail(TestUtil.generateComparison(data, d1));
            }
            break;
        case TEST_MANY:
            if (!TestUtil.byteArraysEqual(data, dMany)) {
                fail(TestUtil.generateComparison(data, dMany));
            }
            break;
        default:
            fail("Unknown test "+test);
        }
    }

    // interface 
    public void start() {
    }
    
    // interface 
    public void stop() {
    }

    // interface 
    public void apply(ReceiverVisitor visitor) {
    }
    
    /**
     * Exits with status -1 at the first failure, so later checks in the run never execute.
     */
    private static void fail(String err) {
        Log.log(null, err, 8, 16900);
        System.exit(-1);
    }
}
