package peltaZa.core.container;

import peltaZa.AcmeObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from names to AcmeObjects, e.g. the ports of a component or the roles of a connector.
 * Items are enumerated in the order they were added, which keeps exports stable.
 */
public class AcmeMap extends AcmeObject {

  /**
   * In a LinkedHashMap, putting a new item under an existing name keeps that name's original
   * position.
   */
  private Map<String, AcmeObject> items = new LinkedHashMap<String, AcmeObject>();

  /**
   * Returns a new map with the same entries (the items themselves are not copied).
   */
  public AcmeObject copy () {
    AcmeMap new_map = new AcmeMap();
    // The new map shares the item objects; only the name table is new.
    new_map.items.putAll(items);
    return new_map;
  }

  /**
   * Adds an item under a name, replacing any item already stored under it.
   */
  public void addItem (String name, AcmeObject item) {
    // Replacing the item keeps its place in the enumeration order.
    items.put(name, item);
  }

  /**
   * Returns the item stored under the name, or null if there is none.
   */
  public AcmeObject lookupItem (String name) {
    return items.get(name);
  }

  /**
   * Removes the item stored under the name; does nothing if there is none.
   */
  public void removeItem (String name) {
    items.remove(name);
  }

  /**
   * Returns an enumeration over a snapshot of the items, in insertion order.
   */
  public AcmeEnumeration enumerate () {
    // Filled now, so items added or removed later are not seen by this enumeration.
    AcmeEnumeration retEnum = new AcmeEnumeration(items.size());
    for (Iterator<AcmeObject> it = items.values().iterator(); it.hasNext(); ) {
      retEnum.insertItem(it.next());
    }
    return retEnum;
  }
}
