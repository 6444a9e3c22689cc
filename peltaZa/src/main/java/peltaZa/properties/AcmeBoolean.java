/*
 * Holds one immutable boolean as a property value; copying, equality and text all come from that
 * single field.
 */
package peltaZa.properties;

import peltaZa.AcmeObject;

/**
 * A boolean property value, written <tt>true</tt> or <tt>false</tt>.
 */
public class AcmeBoolean extends AcmeObject implements AcmePropertyValue {

  private final boolean value;

  public AcmeBoolean(boolean value) {
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }

  public AcmeBoolean copy() {
    return new AcmeBoolean(value);
  }

  public boolean equals(Object o) {
    return (o instanceof AcmeBoolean) && ((AcmeBoolean) o).value == value;
  }

  public int hashCode() {
    // 1231 and 1237 are the constants Boolean.hashCode uses, so equal values always hash alike.
    return value ? 1231 : 1237;
  }

  public String toString() {
    return String.valueOf(value);
  }
}
