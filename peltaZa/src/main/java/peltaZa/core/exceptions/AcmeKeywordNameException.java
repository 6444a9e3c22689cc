package peltaZa.core.exceptions;

/**
 * Thrown when a reserved word of the language (see LanguageConfig.isAcmeKeyword) is used as a
 * name.
 */
public class AcmeKeywordNameException extends AcmeIllegalNameException {

  /**
   * @param msg the message shown to the user
   */
  public AcmeKeywordNameException (String msg) {
    // Because this is a subclass, catching AcmeIllegalNameException also covers keywords.
    super(msg);
  }
}
