package net.syralia.protocol.common;

import java.util.Iterator;

/**
 * Knows how to get the next id in a series of ids.
 */
public interface DeviceIDIterator
  extends Iterator {

  /**
   * Indicates whether more ids remain in the collection.
   */
  boolean hasNext();

  /**
   * Typed form of next(); call it only while hasNext() is true.
   */
  DeviceIdentifier nextID();

  /**
   * Throws a RuntimeException if DeviceIDs are invalid
   * (start id > end id).
   */
  void validate();

}
