package peltaZa.properties;

import peltaZa.core.container.AcmeEnumeration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An enumeration type: a list of literals. Its definition is <tt>enum {a, b}</tt>, or
 * <tt>enum {}</tt> without literals (the built-in "enum" type, which stands for any enumeration).
 * Each literal is held as an AcmeEnum whose type is this EnumType.
 */
public class EnumType extends AcmePropertyType {

  /** The literals (AcmeEnum) in definition order, without duplicates. */
  private List values = new ArrayList();

  public EnumType(String name) {
    super(name);
  }

  /**
   * Adds a literal at the end; a literal already present is not added again.
   */
  public void addValue(String literal) {
    if (!hasValue(literal)) {
      // Each literal is held as an AcmeEnum whose type is this EnumType, so getValues gives
      // objects tied to it.
      values.add(new AcmeEnum(literal, this));
    }
  }

  /**
   * @return a snapshot of the literals (AcmeEnum objects), in definition order
   */
  public AcmeEnumeration getValues() {
    return AcmeSequence.enumerate(values);
  }

  private boolean hasValue(String literal) {
    Iterator it = values.iterator();
    while (it.hasNext()) {
      // Literals are compared by text only, so an AcmeEnum of another enum type with the same text
      // counts as present.
      if (((AcmeEnum) it.next()).getValue().equals(literal)) {
        return true;
      }
    }
    return false;
  }

  public String getDefinitionAsString() {
    StringBuffer buf = new StringBuffer("enum {");
    Iterator it = values.iterator();
    while (it.hasNext()) {
      buf.append(((AcmeEnum) it.next()).getValue());
      if (it.hasNext()) {
        buf.append(", ");
      }
    }
    return buf.append("}").toString();
  }

  /**
   * An AcmeEnum fits when its literal is one of this type's literals; a type without literals
   * takes every AcmeEnum.
   */
  protected boolean fits(AcmePropertyValue value) {
    // For example, enum {red, green} takes an AcmeEnum "red" of any type but not "blue", and enum
    // {} takes every AcmeEnum.
    return (value instanceof AcmeEnum) && (values.isEmpty() || hasValue(((AcmeEnum) value).getValue()));
  }

  public EnumType copy() {
    EnumType new_type = new EnumType(name);
    Iterator it = values.iterator();
    while (it.hasNext()) {
      // Literals are re-added by text, so the copy holds new AcmeEnum objects typed to the copy,
      // not to this type.
      new_type.addValue(((AcmeEnum) it.next()).getValue());
    }
    return (EnumType) copyCommon(new_type);
  }
}
