package net.syralia.protocol.common;

/**
 * Identifies one device; ids are equal when their bytes are.
 */
public interface DeviceIdentifier extends Identifier {
}
