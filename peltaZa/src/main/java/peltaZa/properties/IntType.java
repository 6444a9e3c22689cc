package peltaZa.properties;

/**
 * The type of integer properties.
 * Its definition is the keyword <tt>int</tt>; a named IntType (for example one declared as
 * <tt>Property Type T = int;</tt>) is referred to by its name.
 */
public class IntType extends AcmePropertyType {

  public IntType(String name) {
    super(name);
  }

  public String getDefinitionAsString() {
    return "int";
  }

  /**
   * Only AcmeInt values fit.
   */
  protected boolean fits(AcmePropertyValue value) {
    return value instanceof AcmeInt;
  }

  public IntType copy() {
    // The copy keeps the name; copyCommon completes it, and its result is cast back to IntType.
    return (IntType) copyCommon(new IntType(name));
  }
}
