package peltaZa.core.exceptions;

/**
 * Thrown when a name cannot be given to an object or a child cannot be added under its name:
 * the name is null, a keyword, or already taken.
 */
public class AcmeIllegalNameException extends AcmeException {

  /**
   * @param msg the message shown to the user
   */
  public AcmeIllegalNameException (String msg) {
    // Catching this also catches its duplicate-name and keyword subclasses.
    super(msg);
  }
}
