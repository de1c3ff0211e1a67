/*
 * Immutable key made of a start Key, a last Key and a ColumnLayout, with null-safe equality and
 * hashing over those three. The nullable flag is stored but left out of equals and hashCode, so
 * two keys that differ only in it are equal.
 */
package unnamed;

public final class TupleKey {
  public final Key start;
  
  public final ColumnLayout first;
  
  public final Key last;
  
  public final boolean nullable;
  
  /**
   * Parameters come in the order start, last, first, unlike the field declarations.
   */
  public TupleKey(Key start, Key last, ColumnLayout first, boolean nullable) {
    this.start = start;
    this.last = last;
    this.first = first;
    this.nullable = nullable;
  }
  
  public static boolean objectsEqual(Object left, Object right) {
    return (left == null) ? ((right == null)) : left.equals(right);
  }
  
  public static int hashOf(Object value) {
    int i;
    if (value == null) {
      i = 0;
    } else {
      i = value.hashCode();
    } 
    return i;
  }
  
  public ColumnLayout getFirst() {
    return this.first;
  }
  
  public Key getStart() {
    return this.start;
  }
  
  public Key getLast() {
    return this.last;
  }
  
  public final boolean isLastNull() {
    boolean result;
    if (this.last == null) {
      result = true;
    } else {
      result = false;
    } 
    return result;
  }
  
  @Override
  public final boolean equals(Object o) {
    if (o instanceof TupleKey) {
      TupleKey other = (TupleKey)o;
      if (objectsEqual(this.start, other.start) && 
        objectsEqual(this.last, other.last) && 
        objectsEqual(this.first, other.first))
        return true; 
    } 
    return false;
  }
  
  @Override
  public final int hashCode() {
    // XOR makes the hash symmetric, so swapping start and last gives the same value while equals
    // still tells them apart.
    return hashOf(this.start) ^ hashOf(this.last) ^ hashOf(this.first);
  }
  
  @Override
  public final String toString() {
    // Renders as [ start , last : n ], where n is first.getValue(), or the word null when first is
    // null.
    String prefix = "[ " + this.start + " , " + this.last + " : ";
    ColumnLayout columnLayout = this.first;
    Object layoutValue;
    if (columnLayout == null) {
      layoutValue = "null";
    } else {
      layoutValue = Integer.valueOf(columnLayout.getValue());
    } 
    return prefix + layoutValue + " ]";
  }
}
