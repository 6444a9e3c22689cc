package peltaZa.properties;

/**
 * The type of floating point properties.
 * Its definition is the keyword <tt>float</tt>; a named FloatType (for example one declared as
 * <tt>Property Type T = float;</tt>) is referred to by its name.
 */
public class FloatType extends AcmePropertyType {

  public FloatType(String name) {
    super(name);
  }

  public String getDefinitionAsString() {
    return "float";
  }

  /**
   * Only AcmeFloat values fit.
   */
  protected boolean fits(AcmePropertyValue value) {
    // Only the class is checked, so an AcmeInt does not fit. Ints are not taken as floats.
    return value instanceof AcmeFloat;
  }

  public FloatType copy() {
    return (FloatType) copyCommon(new FloatType(name));
  }
}
