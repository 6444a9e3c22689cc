package peltaZa.errorManagement;

import peltaZa.AcmeType;
import peltaZa.elements.AcmeElement;

/**
 * Reports that an element could not be instantiated from one of its types.
 */
public class TypeInstantiationError extends AcmeError {

  private AcmeType offendingType;

  /**
   * @param source the element being instantiated
   * @param errorMessage the message shown to the user
   */
  public TypeInstantiationError (AcmeElement source, String errorMessage) {
    // With no offending type given, getOffendingType returns null, meaning the type is not known.
    this(source, errorMessage, null);
  }

  /**
   * @param source the element being instantiated
   * @param errorMessage the message shown to the user
   * @param offendingType the type that cannot be instantiated
   */
  public TypeInstantiationError (AcmeElement source, String errorMessage, AcmeType offendingType) {
    super(source, errorMessage);
    this.offendingType = offendingType;
  }

  /**
   * Returns the type that cannot be instantiated, or null if it is not known.
   */
  public AcmeType getOffendingType () {
    return offendingType;
  }
}
