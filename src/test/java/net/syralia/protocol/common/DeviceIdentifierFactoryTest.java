/*
 * Checks the default identifier factory: parsing the dashed hex form and MAC addresses, the errors
 * for malformed input, and the ranged and counted iterators. drain collects an iterator's IDs as
 * strings until hasNext is false.
 */
package net.syralia.protocol.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeviceIdentifierFactoryTest {

    private final DeviceIdentifierFactory factory = new DefaultDeviceIdentifierFactory();

    @Test
    void makesIdsFromDashedHexBytesAndMacAddress() {
        // Hex digits are read in either case and printed upper case; the 16 bytes rebuild an equal
        // ID with the same hash.
        DeviceIdentifier fromString = factory.createDeviceIdentifier("0011AaBb-00000000-00000000-000000fF");
        assertEquals("0011AABB-00000000-00000000-000000FF", fromString.toString());
        assertEquals(fromString, factory.createDeviceIdentifier(fromString.getBytes()));
        assertEquals(fromString.hashCode(), factory.createDeviceIdentifier(fromString.getBytes()).hashCode());

        // The six MAC bytes fill the last eight, with FF FF placed between 22 and 33.
        assertEquals("00000000-00000000-001122FF-FF334455",
            factory.createDeviceIdentifier("00:11:22:33:44:55").toString());
    }

    @Test
    void malformedIdsAreRefusedNamingTheSegment() {
        // Segments are counted from 1, so the X in the second group names segment 2.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> factory.createDeviceIdentifier("00000000-0000X000-00000000-00000000"));
        assertTrue(e.getMessage().contains("segment number 2"), e.getMessage());
        // Three groups, a seven-digit group, 15 bytes and a five-byte MAC are all refused.
        assertThrows(IllegalArgumentException.class, () -> factory.createDeviceIdentifier("00000000-00000000-00000000"));
        assertThrows(IllegalArgumentException.class, () -> factory.createDeviceIdentifier("00000000-00000000-00000000-0000000"));
        assertThrows(IllegalArgumentException.class, () -> factory.createDeviceIdentifier(new byte[15]));
        assertThrows(IllegalArgumentException.class, () -> factory.createDeviceIdentifier("00:11:22:33:44"));
    }

    @Test
    void rangedIteratorYieldsStartToEndInclusiveWithCarry() {
        // The last byte wraps from FF to 00 and carries into the byte before it.
        DeviceIDIterator it = factory.createDeviceIDIterator(
            "00000000-00000000-00000000-000000FE", "00000000-00000000-00000000-00000101");
        it.validate();
        assertEquals(List.of("00000000-00000000-00000000-000000FE", "00000000-00000000-00000000-000000FF",
            "00000000-00000000-00000000-00000100", "00000000-00000000-00000000-00000101"), drain(it));

        DeviceIDIterator backwards = factory.createDeviceIDIterator(
            "00000000-00000000-00000000-00000002", "00000000-00000000-00000000-00000001");
        // An end before the start is reported by validate.
        assertThrows(RuntimeException.class, backwards::validate);
    }

    @Test
    void countedIteratorYieldsSizeIdsFromStart() {
        // Three IDs starting one below the top: the third wraps all 16 bytes back to zero.
        DeviceIDIterator it = factory.createDeviceIDIterator("FFFFFFFF-FFFFFFFF-FFFFFFFF-FFFFFFFE", 3);
        it.validate();
        assertEquals(List.of("FFFFFFFF-FFFFFFFF-FFFFFFFF-FFFFFFFE", "FFFFFFFF-FFFFFFFF-FFFFFFFF-FFFFFFFF",
            "00000000-00000000-00000000-00000000"), drain(it));
        // Size 0 yields nothing.
        assertFalse(factory.createDeviceIDIterator("00000000-00000000-00000000-00000000", 0).hasNext());
    }

    @Test
    void incrementedIdsDoNotChangeTheOnesAlreadyReturned() {
        DeviceIDIterator it = factory.createDeviceIDIterator("00000000-00000000-00000000-00000000", 2);
        DeviceIdentifier first = it.nextID();
        it.nextID();
        // The first ID is still all zero after the iterator moved on.
        assertArrayEquals(new byte[16], first.getBytes());
    }

    private static List drain(DeviceIDIterator it) {
        List ids = new ArrayList();
        while (it.hasNext()) {
            ids.add(it.nextID().toString());
        }
        return ids;
    }
}
