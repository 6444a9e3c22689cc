package peltaZa.core.exceptions;

/**
 * Thrown when a name is already used in the namespace the object is added to.
 */
public class AcmeDuplicateNameException extends AcmeIllegalNameException {

  /**
   * @param msg the message shown to the user
   */
  public AcmeDuplicateNameException (String msg) {
    // Because this is a subclass, catching AcmeIllegalNameException also catches duplicates.
    super(msg);
  }
}
