/*
 * Checks two message helpers. RecursiveReceiverVisitor must walk a stack of multiplexer, version
 * and traffic components, plus a facility on one subchannel, and reach each exactly once though
 * they are linked both ways. SyncMessageAdapter must hand back received messages in arrival order,
 * blocking a reader until one comes.
 */
package net.syralia.edp.common.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import net.syralia.edp.common.Multiplexer;
import net.syralia.edp.common.Traffic;
import net.syralia.edp.server.Version;

import org.junit.jupiter.api.Test;

class MessageUtilitiesTest {

    @Test
    void recursiveVisitorVisitsEveryComponentOfAJoinedStackOnce() {
        Multiplexer mux = new Multiplexer();
        Version version = new Version();
        Traffic traffic = new Traffic();
        MessageEndUtil.attach(mux, version);
        MessageEndUtil.attach(version, traffic);
        SyncMessageAdapter facility = new SyncMessageAdapter();
        // The facility hangs off a subchannel, so reaching it needs the visitor to go from the
        // multiplexer into that subchannel.
        MessageEndUtil.attach(facility, mux.getSubchannel(0x10));

        final List seen = new ArrayList();
        // The null checks skip ends with nothing attached, so only real components are counted.
        ReceiverVisitor recorder = new ReceiverVisitor() {
            public void visit(IncomingMessageReceiver imr) {
                if (imr != null) seen.add(imr);
            }
            public void visit(OutgoingMessageReceiver omr) {
                if (omr != null) seen.add(omr);
            }
        };
        new RecursiveReceiverVisitor(recorder).visit((IncomingMessageReceiver) mux);

        // mux, its subchannel, the facility, version, traffic: each once, though they point at
        // each other both ways.
        assertEquals(5, seen.size());
        // A set smaller than the list would show a component visited twice.
        assertEquals(5, new java.util.HashSet(seen).size());
    }

    @Test
    void syncAdapterReturnsQueuedMessagesInOrder() throws Exception {
        final SyncMessageAdapter adapter = new SyncMessageAdapter();
        final Message[] late = new Message[1];
        // The reader starts before any message exists, so getIncomingMessage must block until m1
        // arrives; join waits at most five seconds.
        Thread reader = new Thread(() -> late[0] = adapter.getIncomingMessage());
        reader.start();
        Message m1 = new MessageImpl(new byte[] {1});
        adapter.receiveIncomingMessage(m1);
        reader.join(5000);
        assertSame(m1, late[0]);

        Message m2 = new MessageImpl(new byte[] {2});
        Message m3 = new MessageImpl(new byte[] {3});
        adapter.receiveIncomingMessage(m2);
        adapter.receiveIncomingMessage(m3);
        // Two messages queued before any read must come out first in, first out.
        assertSame(m2, adapter.getIncomingMessage());
        assertSame(m3, adapter.getIncomingMessage());
    }
}
