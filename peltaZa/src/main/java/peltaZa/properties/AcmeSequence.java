package peltaZa.properties;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered sequence of property values (the values of a SequenceType), written
 * <tt>&lt;a, b&gt;</tt> (<tt>&lt;&gt;</tt> when empty; <tt>&lt; &lt;a&gt;, b&gt;</tt> when the
 * first element is itself a sequence). A value may occur more than once.
 */
public class AcmeSequence extends AcmeObject implements AcmePropertyValue {

  /** The elements, in order. */
  private final List values = new ArrayList();

  public AcmeSequence() {
  }

  /**
   * Appends an element.
   */
  public void addValue(AcmePropertyValue value) {
    values.add(value);
  }

  /**
   * @return a snapshot of the elements, in order
   */
  public AcmeEnumeration enumerate() {
    return enumerate(values);
  }

  /**
   * The copy holds copies of the elements that are collections and shares the other (immutable)
   * elements.
   */
  public AcmeSequence copy() {
    AcmeSequence new_seq = new AcmeSequence();
    copyValues(values, new_seq.values);
    return new_seq;
  }

  /**
   * Sequences are equal when they have equal elements in the same order.
   */
  public boolean equals(Object o) {
    // List.equals compares element by element in order, so <a, b> differs from <b, a>, and
    // duplicates count.
    return (o instanceof AcmeSequence) && values.equals(((AcmeSequence) o).values);
  }

  public int hashCode() {
    return values.hashCode();
  }

  public String toString() {
    return angled(listText("", values, ""));
  }

  /**
   * An enumeration over a snapshot of the given values.
   */
  static AcmeEnumeration enumerate(List values) {
    AcmeVector v = new AcmeVector();
    Iterator it = values.iterator();
    while (it.hasNext()) {
      // Each value must be an AcmeObject, or the cast throws ClassCastException. The snapshot does
      // not change when the list does.
      v.addItem((AcmeObject) it.next());
    }
    return v.enumerate();
  }

  /**
   * Appends to dest a copy (see AcmeProperty.copyValue) of each value of source.
   */
  static void copyValues(List source, List dest) {
    Iterator it = source.iterator();
    while (it.hasNext()) {
      // Nested sets, sequences and records are copied at every depth through copyValue.
      dest.add(AcmeProperty.copyValue((AcmePropertyValue) it.next()));
    }
  }

  /**
   * Puts text between angle brackets, with a space where the text itself starts with '<' or ends
   * with '>', so nested sequences never produce the "&lt;&lt;" and "&gt;&gt;" of meta properties.
   */
  static String angled(String text) {
    // For example, "<a>, b" becomes "< <a>, b>" and "a, <b>" becomes "<a, <b> >". Empty text gives
    // "<>".
    return "<" + (text.startsWith("<") ? " " : "") + text + (text.endsWith(">") ? " " : "") + ">";
  }

  /**
   * The values' texts separated by ", " between open and close, e.g. "{a, b}".
   */
  static String listText(String open, List values, String close) {
    StringBuffer buf = new StringBuffer(open);
    Iterator it = values.iterator();
    while (it.hasNext()) {
      // Each value's toString is its text in the language, and a null value throws here.
      buf.append(it.next().toString());
      if (it.hasNext()) {
        buf.append(", ");
      }
    }
    return buf.append(close).toString();
  }
}
