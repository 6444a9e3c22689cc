package peltaZa.properties;

/**
 * The type of properties whose value may be of any kind. Its definition is the keyword
 * <tt>any</tt>; a named AnyType (for example one declared as <tt>Property Type T = any;</tt>) is
 * referred to by its name.
 */
public class AnyType extends AcmePropertyType {

  public AnyType(String name) {
    super(name);
  }

  public String getDefinitionAsString() {
    return "any";
  }

  /**
   * Every value fits.
   */
  protected boolean fits(AcmePropertyValue value) {
    // There is no check at all, so the members of a collection value are not examined either.
    return true;
  }

  public AnyType copy() {
    return (AnyType) copyCommon(new AnyType(name));
  }
}
