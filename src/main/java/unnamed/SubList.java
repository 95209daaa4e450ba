/*
 * Presents a fixed window of another immutable indexed list without copying: reads, bounds and
 * further sublists add offset to indices and are checked against length, while the backing array
 * is shared with original.
 */
package unnamed;

public final class SubList extends ImmutableIndexedList {

  public final ImmutableIndexedList original;

  public final transient int offset;
  public final transient int length;

  public SubList(ImmutableIndexedList original, int offset, int length) {
    this.original = original;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public final int internalArrayEnd() {
    return original.internalArrayStart() + offset + length;
  }

  @Override
  public final int internalArrayStart() {
    return original.internalArrayStart() + offset;
  }

  @Override
  public final Object get(int index) {
    Checks.checkIndex(index, length);
    // With offset 3 and length 4, get(1) reads original.get(4), while get(4) fails the check
    // against length.
    return original.get(index + offset);
  }

  @Override
  public final Object[] internalArray() {
    return original.internalArray();
  }

  @Override
  public final ImmutableIndexedList subList(int fromIndex, int toIndex) {
    Checks.checkFromToIndex(fromIndex, toIndex, length);
    // Bounds are checked against this window, then shifted by offset so the new sublist is cut
    // directly from original.
    return original.subList(fromIndex + offset, toIndex + offset);
  }

  @Override
  public final int size() {
    return length;
  }
}
