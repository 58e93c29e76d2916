package net.syralia.util;

import net.syralia.util.lang.ByteUtil;

/**
 * Helpers for self-checking programs that compare byte arrays.
 */
public class TestUtil {

    public static boolean byteArraysEqual(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    /**
     * Describes how actual differs from expected, for a failure message.
     */
    public static String generateComparison(byte[] actual, byte[] expected) {
        return "Expected " + (expected == null ? "null" : ByteUtil.dump(expected))
            + " but got " + (actual == null ? "null" : ByteUtil.dump(actual));
    }
}
