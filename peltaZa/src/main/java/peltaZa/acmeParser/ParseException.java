package peltaZa.acmeParser;

import peltaZa.armaniParser.Token;

/**
 * A syntax error in a plain Acme text. Plain Acme is read by the Armani grammar, so this is the
 * plain Acme form of the error that grammar reported: its message and the last token read
 * correctly (whose next field is the offending token).
 */
public class ParseException extends Exception {

  /**
   * The last token consumed successfully; its next token is the one that caused the error.
   */
  public Token currentToken;

  public ParseException(peltaZa.armaniParser.ParseException e) {
    super(e.getMessage());
    // The token object is shared, not copied; its next field points at the offending token.
    currentToken = e.currentToken;
  }
}
