package net.syralia.edp.common;

/**
 * Layout of the discovery messages: an opcode, then for the string messages a length field and
 * the string.
 */
public class DiscoveryConstants {

    public final int PROT_OPCODE_OFFSET = 0;
    public final int PROT_PAYLOAD_OFFSET = 1;
    /** Width in bytes of the length field before a string. */
    public final int LEN_MSG_LEN = 2;
    public final byte OP_DISCOVERY_PAYLOAD = 0;
}
