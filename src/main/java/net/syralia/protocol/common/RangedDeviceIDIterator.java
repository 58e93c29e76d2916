/*
 * Walks DeviceIDs from a start id up to and including an end id by counting upward through the 16
 * bytes. The field next holds the id to return next and becomes null once last has been returned.
 */
package net.syralia.protocol.common;

import java.util.NoSuchElementException;

import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;

public class RangedDeviceIDIterator
  implements DeviceIDIterator {

  private DeviceID next;
  private DeviceID last;

  public RangedDeviceIDIterator(DeviceID next, DeviceID last) {
    this.next = next;
    this.last = last;
  }

  public void validate() {
    String start = StringUtil.removeChar(next.toString(), '-');
    String last = StringUtil.removeChar(this.last.toString(), '-');
    // Both strings are 32 hex characters made by the same formatter, so comparing them as text
    // orders them the same way as the byte values.
    if (start.compareTo(last) > 0) {
      throw new RuntimeException(
          "RangeStart device id '" + start + "' is greater than " +
          "RangeEnd device id '" + last + "'");
    }
  }


  /**
   * Indicates whether more ids remain in the collection.
   */
  public boolean hasNext() {
    return next != null;
  }

  public DeviceIdentifier nextID() {
    if (next == null) {
      throw new NoSuchElementException();
    }

    DeviceID cur = next;
    if (next.equals(last)) {
      next = null;
    }
    else {
      // Increments a copy, so the id already returned as cur is never changed afterwards.
      byte[] bytes = next.getBytes();
      ByteUtil.incrementArray(bytes);
      next = new DeviceID(bytes);
    }
    return cur;
  }

  public Object next() {
    return nextID();
  }

  public void remove() {
    throw new UnsupportedOperationException("Remove not supported.");
  }

}
