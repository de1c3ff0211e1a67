package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A helper class for allocating and releasing byte[] buffers.
 *
 * <p>This class is thread safe.
 */
public class ByteArrayPool {
  public final List<byte[]> insertionOrderBuffers = new ArrayList<>();
  /**
   * Both lists hold the same buffers: one in return order for eviction, the other ascending by
   * length for best fit.
   */
  public final List<byte[]> sizeSortedBuffers = new ArrayList<>(64);

  public final int sizeLimit;

  /**
   * The total size, in bytes, of all the buffers stored by this class. Some or all of these
   * buffers may currently be in {@link #insertionOrderBuffers} and {@link #sizeSortedBuffers}.
   */
  public int currentSize = 0;

  /**
   * @param sizeLimit The maximum size of allocations that will be cached in the pool.
   */
  public ByteArrayPool(int sizeLimit) {
    this.sizeLimit = sizeLimit;
  }

  /**
   * Returns a buffer with at least the requested length. If there are available buffers in the
   * pool then one will be returned, otherwise a new buffer is allocated and returned.
   *
   * @param length The length of the requested buffer.
   * @return The buffer.
   */
  public synchronized byte[] getBuffer(int length) {
    // Because the list is ascending, the first match is the smallest adequate buffer. It may be
    // longer than requested.
    for (int i = 0; i < sizeSortedBuffers.size(); i++) {
      byte[] buffer = sizeSortedBuffers.get(i);
      if (buffer.length >= length) {
        currentSize -= buffer.length;
        sizeSortedBuffers.remove(i);
        // Removal uses array identity, which keeps both lists in step.
        insertionOrderBuffers.remove(buffer);
        return buffer;
      }
    }
    return new byte[length];
  }

  /**
   * Releases the provided buffer into the pool.
   *
   * @param buffer The buffer to return.
   */
  public synchronized void returnBuffer(byte[] buffer) {
    // Buffers longer than sizeLimit never enter the pool.
    if (buffer == null || buffer.length > sizeLimit) {
      // Do nothing. Allow the buffer to be garbage collected.
    } else {
      insertionOrderBuffers.add(buffer);
      int index = Collections.binarySearch(sizeSortedBuffers, buffer, LENGTH_COMPARATOR);
      if (index < 0) {
        // A negative result encodes the insertion point: -3 means index 2. Equal lengths are
        // inserted next to each other.
        index = -index - 1;
      }
      sizeSortedBuffers.add(index, buffer);
      currentSize += buffer.length;
      trimToSize();
    }
  }

  public final synchronized void trimToSize() {
    // Evicts the oldest returned buffers first. With limit 100, returning 60 then 50 drops the 60.
    while (currentSize > sizeLimit) {
      byte[] buffer = insertionOrderBuffers.remove(0);
      sizeSortedBuffers.remove(buffer);
      currentSize -= buffer.length;
    }
  }

  public static final Comparator<byte[]> LENGTH_COMPARATOR =
      new Comparator<byte[]>() {
        @Override
        public int compare(byte[] left, byte[] right) {
          // Lengths are non-negative, so the difference cannot overflow.
          return left.length - right.length;
        }
      };
}
