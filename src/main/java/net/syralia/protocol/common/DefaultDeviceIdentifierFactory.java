/*
 * Builds DeviceID-based identifiers from strings or 16-byte arrays. It also builds iterators over
 * DeviceIDs, either across an inclusive start-to-end range or from a start for a given count, with
 * string bounds parsed by DeviceID's string constructor.
 */
package net.syralia.protocol.common;

/**
 * @see DeviceIdentifierFactory interface.
 */
public class DefaultDeviceIdentifierFactory
    implements DeviceIdentifierFactory {


    public DeviceIdentifier createDeviceIdentifier(String id) {
        return new DeviceID(id);
    }

    public DeviceIdentifier createDeviceIdentifier(byte[] id) {
        return new DeviceID(id);
    }


    public DeviceIDIterator createDeviceIDIterator(String start, String end) {
        return new RangedDeviceIDIterator(createID(start), createID(end));
    }

    public DeviceIDIterator createDeviceIDIterator(String start, int size) {
        return new CountedDeviceIDIterator(createID(start), size);
    }

    private DeviceID createID(String str) {
        return new DeviceID(str);
    }
}
