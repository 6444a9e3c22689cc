package peltaZa.properties;

import peltaZa.AcmeObject;

/**
 * An integer property value, written in decimal, for example <tt>17</tt> or <tt>-3</tt>.
 */
public class AcmeInt extends AcmeObject implements AcmePropertyValue {

  private final int value;

  public AcmeInt(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public AcmeInt copy() {
    return new AcmeInt(value);
  }

  public boolean equals(Object o) {
    return (o instanceof AcmeInt) && ((AcmeInt) o).value == value;
  }

  /**
   * Equal ints have equal values, so the value itself is a hash that stays consistent with equals.
   */
  public int hashCode() {
    return value;
  }

  public String toString() {
    return Integer.toString(value);
  }
}
