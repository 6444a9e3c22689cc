package peltaZa.properties;

/**
 * The type of boolean properties.
 * Its definition is the keyword <tt>boolean</tt>; a named BooleanType (for example one declared as
 * <tt>Property Type T = boolean;</tt>) is referred to by its name.
 */
public class BooleanType extends AcmePropertyType {

  public BooleanType(String name) {
    super(name);
  }

  public String getDefinitionAsString() {
    return "boolean";
  }

  /**
   * Only AcmeBoolean values fit.
   */
  protected boolean fits(AcmePropertyValue value) {
    // Only the class of the value is checked, so any AcmeBoolean fits, whatever this type is
    // named.
    return value instanceof AcmeBoolean;
  }

  public BooleanType copy() {
    return (BooleanType) copyCommon(new BooleanType(name));
  }
}
