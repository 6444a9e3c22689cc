package peltaZa.elements;

import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeIllegalNameException;

/**
 * An element type: a component, connector, port, role or group type, an element prototype or a
 * family. Element types form a hierarchy through their supertypes, and names are looked up in a
 * type like in an element (a type also answers the members of its supertypes).
 */
public interface AcmeElementType extends AcmeType {

  /**
   * Returns the declared name. In the implementations shown this is the element name, so
   * setTypeName and renaming the element change the same value.
   */
  public String getTypeName ();

  /**
   * Renames the type.
   *
   * @exception AcmeIllegalNameException if the name is null, illegal or already used
   */
  public void setTypeName (String typeName) throws AcmeIllegalNameException;

  /**
   * Adds a supertype. Each implementation accepts only the supertypes of its own kind (plus
   * prototypes and unresolved types) and ignores the others.
   */
  public void addSuperType (AcmeElementType superType);

  /**
   * Removes a direct supertype from the list that getSuperTypes returns. The implementations shown
   * cast it to AcmeObject, so a type that is not one throws ClassCastException.
   */
  public void removeSuperType (AcmeElementType superType);

  /**
   * Returns the ordered list of direct supertypes.
   */
  public AcmeVector getSuperTypes ();

  /**
   * Returns a copy of this type with the same name, structure and supertypes.
   */
  public AcmeElementType copyType ();

  /**
   * Checks the type against its supertypes and reports the errors found.
   *
   * @return true if the type typechecks
   */
  public boolean typecheck ();

  /**
   * Returns the object the name denotes in this type, or null.
   *
   * @param name the name to look up
   * @param bubbleUp whether the enclosing scopes are searched when the type has no such member
   */
  public Object lookupName (String name, boolean bubbleUp);

  /**
   * Returns the types visible from this type: those of the enclosing families and of the design.
   */
  public AcmeEnumeration getAvailableTypes ();
}
