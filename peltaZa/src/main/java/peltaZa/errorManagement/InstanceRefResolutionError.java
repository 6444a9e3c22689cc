package peltaZa.errorManagement;

import peltaZa.elements.AcmeElement;

/**
 * Reports a reference to an instance (e.g. the port or role of an attachment) that names no
 * existing element.
 */
public class InstanceRefResolutionError extends RefResolutionError {

  /**
   * @param source the element in which the reference occurs
   * @param errorMessage the message shown to the user
   * @param unresolvedName the name that could not be resolved
   */
  public InstanceRefResolutionError (AcmeElement source, String errorMessage, String unresolvedName) {
    super(source, errorMessage, unresolvedName);
  }

  /**
   * Sets the placeholder element that holds the unresolved reference.
   */
  public void setUnresolvedRef (AcmeElement unresolvedRef) {
    // Any element is accepted here, whereas TypeRefResolutionError only accepts an
    // AcmeUnresolvedElementType. Both write the inherited protected field.
    this.unresolvedRef = unresolvedRef;
  }
}
