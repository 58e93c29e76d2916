package net.syralia.edp.common;

import java.io.IOException;

/**
 * Hears that a transport could not write to its device.
 */
public interface TransportWriteErrorListener {

    void writeError(IOException ioe);
}
