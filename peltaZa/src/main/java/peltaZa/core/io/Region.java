package peltaZa.core.io;

/**
 * The range of exported text an object was written to: character indexes into the text, both
 * ends inclusive, and the line (counted from 0) the range begins on. A new region is invalid
 * until its indexes are set.
 */
public class Region {

  protected int beginIndex;
  protected int endIndex;
  protected int beginLine;

  /**
   * The value -1 marks an unset index, and isValid() stays false until both indexes are set.
   */
  public Region () {
    beginIndex = -1;
    endIndex = -1;
    beginLine = -1;
  }

  /**
   * Returns the index of the first character of the region.
   */
  public int getBeginIndex () {
    return beginIndex;
  }

  /**
   * Returns the index of the last character of the region.
   */
  public int getEndIndex () {
    return endIndex;
  }

  /**
   * Returns the line, counted from 0, the region begins on.
   */
  public int getBeginLine () {
    return beginLine;
  }

  /**
   * Returns whether the region covers at least one character.
   */
  public boolean isValid () {
    // Both ends are inclusive, so a one-character region has beginIndex == endIndex.
    return (beginIndex >= 0) && (endIndex >= beginIndex);
  }
}
