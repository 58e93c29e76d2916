package net.syralia.edp.common;

/**
 * The security a connection must use: the ID verification scheme, the coding schemes of
 * discovery and of message passing, and the encryption key size.
 */
public interface SecuritySchemeSettings {

    byte getAuthenticationScheme();

    byte getDiscoveryScheme();

    byte getMessagePassingScheme();

    /**
     * True when the application, not the stack, checks the message passing scheme.
     */
    boolean isApplicationEnforcedMessagePassingSecurity();

    byte getMaxEncryptionKeySize();

    byte getEncryptionKeySize();
}
