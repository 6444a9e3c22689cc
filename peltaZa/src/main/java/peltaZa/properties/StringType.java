package peltaZa.properties;

/**
 * The type of string properties.
 * Its definition is the keyword <tt>string</tt>; a named StringType (for example one declared as
 * <tt>Property Type T = string;</tt>) is referred to by its name.
 */
public class StringType extends AcmePropertyType {

  public StringType(String name) {
    super(name);
  }

  public String getDefinitionAsString() {
    return "string";
  }

  /**
   * Only AcmeString values fit.
   */
  protected boolean fits(AcmePropertyValue value) {
    return value instanceof AcmeString;
  }

  public StringType copy() {
    // The copy keeps the name; copyCommon completes it, and its result is cast back to StringType.
    return (StringType) copyCommon(new StringType(name));
  }
}
