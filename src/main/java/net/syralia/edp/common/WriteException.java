package net.syralia.edp.common;

import java.io.IOException;

/**
 * A write to the device failed; the transport has already stopped.
 */
public class WriteException extends RuntimeException {

    public WriteException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
