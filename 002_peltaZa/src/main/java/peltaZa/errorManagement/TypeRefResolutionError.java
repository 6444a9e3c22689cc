package peltaZa.errorManagement;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeUnresolvedElementType;

/**
 * Reports a reference to a type (e.g. a supertype) that names no type of the right kind.
 */
public class TypeRefResolutionError extends AcmeError {

  private String unresolvedTypeName;
  private AcmeUnresolvedElementType unresolvedRef;

  /**
   * @param source the element or type in which the reference occurs
   * @param errorMessage the message shown to the user
   * @param unresolvedTypeName the type name that could not be resolved
   */
  public TypeRefResolutionError (AcmeElement source, String errorMessage, String unresolvedTypeName) {
    super(source, errorMessage);
    this.unresolvedTypeName = unresolvedTypeName;
  }

  /**
   * Returns the type name that could not be resolved.
   */
  public String getUnresolvedTypeName () {
    return unresolvedTypeName;
  }

  /**
   * Sets the placeholder type that stands for the unresolved name.
   */
  public void setUnresolvedRef (AcmeUnresolvedElementType unresolvedRef) {
    this.unresolvedRef = unresolvedRef;
  }

  /**
   * Returns the placeholder type that stands for the unresolved name, or null.
   */
  public AcmeUnresolvedElementType getUnresolvedRef () {
    return unresolvedRef;
  }
}
