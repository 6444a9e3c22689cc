package peltaZa.properties;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of property values, written <tt>{a, b}</tt> (<tt>{}</tt> when empty). Members are kept in
 * insertion order and each appears once.
 */
public class AcmeSet extends AcmeObject implements AcmePropertyValue {

  /** The members, in insertion order. */
  private final List values = new ArrayList();

  public AcmeSet() {
  }

  /**
   * Adds a member; a value equal to a member already present is not added again.
   */
  public void addValue(AcmePropertyValue value) {
    // The check uses the members' equals, so an equal collection value counts as already present.
    // It takes time linear in the set size.
    if (!values.contains(value)) {
      values.add(value);
    }
  }

  /**
   * @return a snapshot of the members, in insertion order
   */
  public AcmeEnumeration enumerate() {
    return AcmeSequence.enumerate(values);
  }

  /**
   * The copy holds copies of the members that are collections and shares the other (immutable)
   * members.
   */
  public AcmeSet copy() {
    AcmeSet new_set = new AcmeSet();
    AcmeSequence.copyValues(values, new_set.values);
    return new_set;
  }

  /**
   * Sets are equal when they have the same members, in any order.
   */
  public boolean equals(Object o) {
    if (!(o instanceof AcmeSet)) {
      return false;
    }
    List other = ((AcmeSet) o).values;
    // Members are unique, so equal sizes plus containment mean the two sets have the same members.
    return other.size() == values.size() && other.containsAll(values);
  }

  public int hashCode() {
    int h = 0;
    for (int i = 0; i < values.size(); i++) {
      // The hash is a sum, so it does not depend on member order, which matches equals.
      h += values.get(i).hashCode();
    }
    return h;
  }

  public String toString() {
    return AcmeSequence.listText("{", values, "}");
  }
}
