package peltaZa.errorManagement;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeUnresolvedElementType;

/**
 * Reports a reference to a type (e.g. a supertype) that names no type of the right kind.
 */
public class TypeRefResolutionError extends RefResolutionError {

  /**
   * @param source the element or type in which the reference occurs
   * @param errorMessage the message shown to the user
   * @param unresolvedTypeName the type name that could not be resolved
   */
  public TypeRefResolutionError (AcmeElement source, String errorMessage, String unresolvedTypeName) {
    super(source, errorMessage, unresolvedTypeName);
  }

  /**
   * Sets the placeholder type that stands for the unresolved name.
   */
  public void setUnresolvedRef (AcmeUnresolvedElementType unresolvedRef) {
    // The parameter type narrows what may be stored in the inherited field to unresolved element
    // types.
    this.unresolvedRef = unresolvedRef;
  }
}
