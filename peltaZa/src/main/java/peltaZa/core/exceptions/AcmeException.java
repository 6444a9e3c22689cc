package peltaZa.core.exceptions;

/**
 * Base class of the checked exceptions of the model library: illegal names, failed exports and
 * design-rule evaluation errors.
 */
public class AcmeException extends Exception {

  /**
   * @param msg the message shown to the user
   */
  public AcmeException (String msg) {
    // This is checked, so callers must either catch it or declare it.
    super(msg);
  }
}
