package net.syralia.protocol.common;

/**
 * Makes device identifiers and iterators over ranges of them.
 */
public interface DeviceIdentifierFactory {

    DeviceIdentifier createDeviceIdentifier(String id);

    DeviceIdentifier createDeviceIdentifier(byte[] id);

    /**
     * Iterates from start to end, both included.
     */
    DeviceIDIterator createDeviceIDIterator(String start, String end);

    /**
     * Iterates over size ids beginning with start.
     */
    DeviceIDIterator createDeviceIDIterator(String start, int size);
}
