package peltaZa.core.container;

import peltaZa.AcmeObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An ordered list of AcmeObjects with a forward cursor. moreItems() and getNextItem() walk the
 * items once; reset() rewinds the cursor. All other operations (size, concatenation, casts,
 * sorting) work on every item, whatever the cursor position.
 * <p>
 * The model hands out enumerations as snapshots: changing the model while walking an
 * enumeration does not change the enumeration.
 * </p>
 */
public class AcmeEnumeration extends AcmeObject {

  /**
   * A shared empty enumeration. It cannot be added to.
   */
  public static final AcmeEnumeration EMPTY = new AcmeEnumeration(Collections.<AcmeObject>emptyList());

  /**
   * For EMPTY this is an immutable empty list, so insertItem or concatenate on EMPTY throws
   * UnsupportedOperationException.
   */
  private List<AcmeObject> items;

  /**
   * Index of the item getNextItem() returns next.
   */
  private int cursor = 0;

  public AcmeEnumeration () {
    items = new ArrayList<AcmeObject>();
  }

  /**
   * @param initialCapacity the number of items expected
   */
  public AcmeEnumeration (int initialCapacity) {
    items = new ArrayList<AcmeObject>(initialCapacity);
  }

  /**
   * Copies the items and the cursor position of another enumeration. The copy has its own
   * cursor, so walking one does not move the other.
   *
   * @param copyFrom the enumeration to copy
   */
  public AcmeEnumeration (AcmeEnumeration copyFrom) {
    items = new ArrayList<AcmeObject>(copyFrom.items);
    // Because the cursor is copied, a copy of a partly walked enumeration resumes at the same
    // position.
    cursor = copyFrom.cursor;
  }

  /**
   * Keeps the given list without copying it; only EMPTY uses this.
   */
  private AcmeEnumeration (List<AcmeObject> items) {
    this.items = items;
  }

  /**
   * Returns a new enumeration with the same items and cursor position (see the copy
   * constructor).
   */
  public AcmeObject copy () {
    return new AcmeEnumeration(this);
  }

  /**
   * Returns whether getNextItem() has an item left to return.
   */
  public boolean moreItems () {
    return cursor < items.size();
  }

  /**
   * Returns the item at the cursor and advances the cursor, or null when the enumeration is
   * spent.
   */
  public AcmeObject getNextItem () {
    // Past the end this returns null instead of throwing; a stored null item looks the same, so
    // check moreItems() instead.
    if (cursor >= items.size()) {
      return null;
    }
    return items.get(cursor++);
  }

  /**
   * Rewinds the cursor to the first item.
   */
  public void reset () {
    cursor = 0;
  }

  /**
   * Returns the number of items, independent of the cursor.
   */
  public int getSize () {
    return items.size();
  }

  /**
   * Appends an item.
   */
  public void insertItem (AcmeObject item) {
    items.add(item);
  }

  /**
   * Appends all items of another enumeration, leaving that enumeration and its cursor as they
   * are.
   */
  public void concatenate (AcmeEnumeration other) {
    // Only the items are appended; this enumeration's cursor is not moved.
    items.addAll(other.items);
  }

  /**
   * Returns a new vector holding all items in order.
   */
  public AcmeVector castToAcmeVector () {
    AcmeVector vec = new AcmeVector();
    for (int i = 0; i < items.size(); i++) {
      vec.addItem(items.get(i));
    }
    return vec;
  }

  /**
   * Returns a new vector holding the items in order, each equal item only once (the first
   * occurrence is kept).
   */
  public AcmeVector castToAcmeSetVector () {
    AcmeVector vec = new AcmeVector();
    for (int i = 0; i < items.size(); i++) {
      AcmeObject cur_item = items.get(i);
      // contains compares with equals() over the vector, so this takes quadratic time in the
      // number of items.
      if (!vec.contains(cur_item)) {
        vec.addItem(cur_item);
      }
    }
    return vec;
  }

  /**
   * Sorts the items in place by increasing creation order (see AcmeObject.getCreationOrder()).
   * The sort is stable and leaves the cursor index unchanged.
   */
  public void sortByCreationOrder () {
    // The cursor index stays the same, but after sorting it may point at a different item.
    Collections.sort(items, new Comparator<AcmeObject>() {
      public int compare (AcmeObject o1, AcmeObject o2) {
        int order1 = o1.getCreationOrder();
        int order2 = o2.getCreationOrder();
        // An explicit comparison, not order1 - order2, which overflows for widely separated
        // values.
        return (order1 < order2) ? -1 : ((order1 == order2) ? 0 : 1);
      }
    });
  }
}
