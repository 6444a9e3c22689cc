package peltaZa.errorManagement;

import peltaZa.AcmeObject;
import peltaZa.elements.AcmeElement;

/**
 * Reports a reference that names nothing suitable. It keeps the name as written and the
 * placeholder object that stands for it in the model.
 */
abstract class RefResolutionError extends AcmeError {

  /**
   * This is the name as written, kept even when no placeholder is set.
   */
  private String unresolvedName;

  /**
   * The placeholder holding the unresolved reference, or null; set by the subclasses.
   */
  protected AcmeObject unresolvedRef;

  /**
   * @param source the element in which the reference occurs
   * @param errorMessage the message shown to the user
   * @param unresolvedName the name that could not be resolved
   */
  RefResolutionError (AcmeElement source, String errorMessage, String unresolvedName) {
    // This class is abstract and package-private, so only subclasses in this package can create
    // it. unresolvedRef stays null until their setter runs.
    super(source, errorMessage);
    this.unresolvedName = unresolvedName;
  }

  /**
   * Returns the name that could not be resolved.
   */
  public String getUnresolvedName () {
    return unresolvedName;
  }

  /**
   * Returns the placeholder that holds the unresolved reference, or null.
   */
  public AcmeObject getUnresolvedRef () {
    return unresolvedRef;
  }
}
