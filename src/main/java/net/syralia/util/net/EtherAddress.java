package net.syralia.util.net;

import java.util.StringTokenizer;

import net.syralia.util.lang.ByteUtil;

/**
 * A six-byte Ethernet (MAC) address.
 */
public class EtherAddress {

    private byte[] bytes = new byte[6];

    /**
     * @param address the address in the form "00:11:22:33:44:55".
     * @throws IllegalArgumentException when it is not six hex bytes separated by colons.
     */
    public EtherAddress(String address) {
        StringTokenizer st = new StringTokenizer(address, ":");
        if (st.countTokens() != 6) {
            throw new IllegalArgumentException("'" + address + "' is not an Ethernet address.");
        }
        for (int i = 0; i < 6; i++) {
            bytes[i] = ByteUtil.parseHexByte(st.nextToken());
        }
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
