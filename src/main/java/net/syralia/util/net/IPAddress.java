package net.syralia.util.net;

import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * An IPv4 address, compared by value.
 */
public class IPAddress {

    private byte[] address = new byte[4];

    /**
     * @param dotted the address in the form "127.0.0.1".
     * @throws IllegalArgumentException when it is not four numbers from 0 to 255.
     */
    public IPAddress(String dotted) {
        StringTokenizer st = new StringTokenizer(dotted, ".");
        if (st.countTokens() != 4) {
            throw new IllegalArgumentException("'" + dotted + "' is not a dotted IP address.");
        }
        for (int i = 0; i < 4; i++) {
            int part = Integer.parseInt(st.nextToken());
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("'" + dotted + "' is not a dotted IP address.");
            }
            address[i] = (byte) part;
        }
    }

    /**
     * @param raw the four bytes of the address, most significant first.
     */
    public IPAddress(byte[] raw) {
        System.arraycopy(raw, 0, address, 0, 4);
    }

    public boolean equals(Object o) {
        return o instanceof IPAddress && Arrays.equals(address, ((IPAddress) o).address);
    }

    public int hashCode() {
        return Arrays.hashCode(address);
    }

    public String toString() {
        return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
    }
}
