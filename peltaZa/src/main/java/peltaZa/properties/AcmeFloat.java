package peltaZa.properties;

import peltaZa.AcmeObject;

/**
 * A floating point property value, written as Java's Float.toString does: always with a decimal
 * point, for example <tt>1.5</tt>, <tt>3.0</tt>, <tt>-0.25</tt> or <tt>1.0E10</tt>.
 */
public class AcmeFloat extends AcmeObject implements AcmePropertyValue {

  private final float value;

  public AcmeFloat(float value) {
    this.value = value;
  }

  public float getValue() {
    return value;
  }

  public AcmeFloat copy() {
    return new AcmeFloat(value);
  }

  /**
   * Equal when the floats are equal as by Float.equals (so 0.0 and -0.0 differ).
   */
  public boolean equals(Object o) {
    // The bits are compared as Float.equals does, so NaN equals NaN and 0.0 differs from -0.0,
    // unlike ==.
    return (o instanceof AcmeFloat)
        && Float.floatToIntBits(((AcmeFloat) o).value) == Float.floatToIntBits(value);
  }

  public int hashCode() {
    // Hashing the same bits keeps hashCode consistent with equals.
    return Float.floatToIntBits(value);
  }

  public String toString() {
    // For example, 3f gives "3.0" and 1e10f gives "1.0E10".
    return Float.toString(value);
  }
}
