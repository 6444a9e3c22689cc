package peltaZa.errorManagement;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;

/**
 * A problem found in a model: a parse error, an unresolved reference, a failed instantiation or
 * a typechecking failure. It names its source (the object at fault, possibly null) and a
 * message, and may list the errors that caused it.
 */
public class AcmeError extends AcmeObject {

  /** Message type of a warning. */
  public static final int WARNING = 1;
  /** Message type of an error. */
  public static final int ERROR = 2;

  protected Object source;
  protected String errorMessage;
  /**
   * Every error starts as ERROR. Subclasses can change the protected field.
   */
  protected int msgType = ERROR;
  private AcmeVector causes = new AcmeVector();

  /**
   * @param source the object at fault, or null if there is none
   * @param errorMessage the message shown to the user
   */
  public AcmeError (AcmeObject source, String errorMessage) {
    // source is null for errors with no object at fault, such as parse errors.
    this.source = source;
    this.errorMessage = errorMessage;
  }

  /**
   * Returns the object at fault, or null.
   */
  public Object getSource () {
    return source;
  }

  /**
   * Returns the message shown to the user.
   */
  public String getErrorMessage () {
    return errorMessage;
  }

  /**
   * Returns the severity: ERROR or WARNING.
   */
  public int getMsgType () {
    return msgType;
  }

  /**
   * Records an error that caused this one.
   */
  public void addCause (AcmeError cause) {
    // Causes are only appended, and this error is not among its own causes unless a caller adds
    // it.
    causes.addItem(cause);
  }

  /**
   * Returns the errors that caused this one, in the order they were added.
   */
  public AcmeEnumeration getCauses () {
    return causes.enumerate();
  }
}
