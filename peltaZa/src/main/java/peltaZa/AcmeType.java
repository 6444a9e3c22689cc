package peltaZa;

/**
 * A type of the language: an element type (component, connector, port, role, group or family
 * type), a property type, or one of the built-in types in ConstantTypes.
 */
public interface AcmeType {

  /**
   * Returns the name under which the type is declared and referred to.
   */
  public String getTypeName ();
}
