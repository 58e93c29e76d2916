package net.syralia.edp.common.security;

/**
 * The coding schemes a payload can carry in its leading scheme byte.
 */
public class SecurityConstants {

    /** Clear text. */
    public final byte schema_CLEAR = 0;

    /** AES with the session key agreed in the crypto handshake. */
    public final byte schema_AES = 1;
}
