package net.syralia.util;

import java.io.ByteArrayOutputStream;

/**
 * A growable buffer of bytes.
 */
public class ByteBuffer extends ByteArrayOutputStream {
}
