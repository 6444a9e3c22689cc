package peltaZa.properties;

import peltaZa.AcmeObject;
import peltaZa.core.exceptions.AcmeIllegalNameException;

/**
 * A named, typed field of a RecordType, optionally with a value. Its text form is
 * <tt>name : T</tt> or <tt>name : T = value</tt> (without <tt>: T</tt> when it has no type).
 */
public class AcmeRecordField extends AcmeObject {

  private String name;
  private AcmePropertyType type;
  private AcmePropertyValue value;

  /**
   * The name is taken as given, without the checks of setName, so an empty placeholder field can
   * be built.
   *
   * @param value an AcmePropertyValue or null
   */
  public AcmeRecordField(String name, AcmePropertyType type, Object value) {
    this.name = name;
    this.type = type;
    // The value is cast from Object, so a non-value argument throws ClassCastException here. Null
    // is kept as no value.
    this.value = (AcmePropertyValue) value;
  }

  public String getName() {
    return name;
  }

  /**
   * @throws AcmeIllegalNameException if the name is not a legal identifier or is a keyword
   */
  public void setName(String name) throws AcmeIllegalNameException {
    AcmeProperty.checkName(name, "record field");
    this.name = name;
  }

  public AcmePropertyType getType() {
    return type;
  }

  public void setType(AcmePropertyType type) {
    this.type = type;
  }

  public AcmePropertyValue getValue() {
    return value;
  }

  public AcmeRecordField copy() {
    // The type is shared and the value is copied as for properties, so changing a collection value
    // of the copy leaves the original alone.
    return new AcmeRecordField(name, type, AcmeProperty.copyValue(value));
  }

  public String toString() {
    // String.valueOf writes a null name as "null" instead of throwing.
    StringBuffer buf = new StringBuffer(String.valueOf(name));
    if (type != null) {
      buf.append(" : ").append(AcmePropertyType.typeRef(type));
    }
    if (value != null) {
      buf.append(" = ").append(value.toString());
    }
    return buf.toString();
  }
}
