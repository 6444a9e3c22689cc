package peltaZa.errorManagement;

import peltaZa.armaniParser.ParseException;

/**
 * A syntax error reported by the Armani parser. It has no source object; the message is the
 * parser's (what was found, where, and what was expected).
 */
public class AcmeParseError extends AcmeError {

  /**
   * @param e the exception the parser threw
   */
  public AcmeParseError (ParseException e) {
    // A null source means errorRepaired never drops this error. Only clearAllErrors does.
    super(null, e.getMessage());
  }
}
