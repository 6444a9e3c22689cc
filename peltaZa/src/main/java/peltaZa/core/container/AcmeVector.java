package peltaZa.core.container;

import peltaZa.AcmeObject;
import peltaZa.core.filters.AcmeObjectFilter;

import java.util.Vector;

/**
 * An index-based, growable list of AcmeObjects, used for supertype lists, instantiated types and
 * error lists. Items are compared with equals().
 */
public class AcmeVector extends AcmeObject {

  /**
   * java.util.Vector synchronizes each single call, but not sequences of calls.
   */
  private Vector<AcmeObject> items;

  public AcmeVector () {
    items = new Vector<AcmeObject>();
  }

  /**
   * @param initialCapacity the initial capacity
   * @param capacityIncrement the amount by which the capacity grows when the vector is full
   */
  public AcmeVector (int initialCapacity, int capacityIncrement) {
    // A capacityIncrement of zero or less makes the capacity double whenever it grows.
    items = new Vector<AcmeObject>(initialCapacity, capacityIncrement);
  }

  /**
   * Returns a new vector with the same items (the items themselves are not copied).
   */
  public AcmeObject copy () {
    AcmeVector new_vec = new AcmeVector();
    copyItems(new_vec);
    return new_vec;
  }

  /**
   * Appends an item.
   */
  public void addItem (AcmeObject item) {
    items.addElement(item);
  }

  /**
   * Removes the first item equal to the given one; does nothing if there is none.
   */
  public void removeItem (AcmeObject item) {
    // Items are matched with equals(), and only the first match is removed.
    items.removeElement(item);
  }

  /**
   * Returns the item at the given index.
   */
  public AcmeObject getItemAt (int index) {
    // An index outside 0 to getSize()-1 throws ArrayIndexOutOfBoundsException.
    return items.elementAt(index);
  }

  /**
   * Replaces the item at the given index.
   *
   * @param item the new item
   * @param index the index to replace, between 0 and getSize()-1
   */
  public void setItemAt (AcmeObject item, int index) {
    items.setElementAt(item, index);
  }

  /**
   * Returns the number of items.
   */
  public int getSize () {
    return items.size();
  }

  /**
   * Returns whether an item equal to the given object is in this vector.
   */
  public boolean contains (Object item) {
    return items.contains(item);
  }

  /**
   * Appends the items of this vector, in order, to the destination vector.
   *
   * @param dest the vector the items are copied into
   */
  public void copyItems (AcmeVector dest) {
    // The items are appended, and dest is not cleared; copy() passes a new, empty vector.
    dest.items.addAll(items);
  }

  /**
   * Returns an enumeration over a snapshot of the items.
   */
  public AcmeEnumeration enumerate () {
    AcmeEnumeration retEnum = new AcmeEnumeration(items.size());
    for (int i = 0; i < items.size(); i++) {
      retEnum.insertItem(items.elementAt(i));
    }
    return retEnum;
  }

  /**
   * Returns an enumeration over the items the filter accepts, in order.
   *
   * @param filter decides which items are enumerated
   */
  public AcmeEnumeration enumerate (AcmeObjectFilter filter) {
    AcmeEnumeration retEnum = new AcmeEnumeration();
    for (int i = 0; i < items.size(); i++) {
      AcmeObject cur_item = items.elementAt(i);
      // The filter is called exactly once per item, in index order.
      if (filter.test(cur_item)) {
        retEnum.insertItem(cur_item);
      }
    }
    return retEnum;
  }
}
