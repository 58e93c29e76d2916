package net.syralia.protocol.common;

/**
 * Object that identifies a unique resource.
 */
public interface Identifier {

    /**
     * Returns a string representation of Identifier bytes.
     */
    public String toString();


    /**
     * Returns the bytes used to identify the resource.
     */
    public byte[] getBytes();

}
