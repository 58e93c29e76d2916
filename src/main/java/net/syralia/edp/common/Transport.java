package net.syralia.edp.common;

import java.io.IOException;

import net.syralia.edp.common.message.OutgoingMessageEnd;
import net.syralia.protocol.common.ProtocolTransport;

/**
 * The bottom layer of an EDP stack: it writes outgoing messages to the device and reads the
 * device's messages for the layer above. toString() gives the transport's name.
 */
public interface Transport extends ProtocolTransport, OutgoingMessageEnd {

    /**
     * Reads from the device and passes what arrives up the stack.
     * @param blocking true to wait for the device.
     * @throws java.io.EOFException when the connection has ended.
     */
    void receive(boolean blocking) throws IOException;

    void addWriteErrorListener(TransportWriteErrorListener listener);

    void removeWriteErrorListener(TransportWriteErrorListener listener);
}
