package peltaZa.properties;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;

/**
 * An enumeration literal used as a property value, written as the bare literal (for example
 * <tt>msOut</tt>). Its type is the EnumType that declares it, or null for a literal parsed without
 * a known type.
 */
public class AcmeEnum extends AcmeObject implements AcmePropertyValue {

  private final String value;
  private final EnumType type;

  public AcmeEnum(String value, EnumType type) {
    this.value = value;
    this.type = type;
  }

  /**
   * @return the literal
   */
  public String getValue() {
    return value;
  }

  /**
   * @return the EnumType that declares this literal, or null
   */
  public AcmeType getType() {
    return type;
  }

  public AcmeEnum copy() {
    // The copy shares the same EnumType object. Only the wrapper is new.
    return new AcmeEnum(value, type);
  }

  /**
   * Literals are equal when their text is equal, whatever their types.
   */
  public boolean equals(Object o) {
    // The type is ignored: literals of different enum types with the same text are equal. hashCode
    // uses the text alone to stay consistent.
    return (o instanceof AcmeEnum) && value.equals(((AcmeEnum) o).value);
  }

  public int hashCode() {
    return value.hashCode();
  }

  public String toString() {
    return value;
  }
}
