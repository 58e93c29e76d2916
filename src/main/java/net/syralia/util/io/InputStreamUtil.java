package net.syralia.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for input streams.
 */
public class InputStreamUtil {

    /**
     * Blocks until len bytes are read.
     * @throws EOFException when the stream ends first.
     */
    public static byte[] readExactly(InputStream in, int len) throws IOException {
        byte[] data = new byte[len];
        int done = 0;
        while (done < len) {
            int n = in.read(data, done, len - done);
            if (n < 0) {
                throw new EOFException("Stream ended after " + done + " of " + len + " bytes.");
            }
            done += n;
        }
        return data;
    }
}
