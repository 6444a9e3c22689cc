package peltaZa.acmeParser;

import peltaZa.armaniParser.Token;

/**
 * A syntax error in a plain Acme text, in the form of the parser generator's exceptions: the
 * last token read correctly (whose next field is the offending token), the token sequences that
 * were expected there and the images of the token kinds. Plain Acme is read by the Armani
 * grammar, so the tokens are that grammar's.
 */
public class ParseException extends Exception {

  /**
   * The last token consumed successfully; its next token is the one that caused the error.
   */
  public Token currentToken;

  /**
   * The token kind sequences that would have been accepted at the error.
   */
  public int[][] expectedTokenSequences;

  /**
   * The printable image of each token kind.
   */
  public String[] tokenImage;

  public ParseException(String message) {
    super(message);
  }

  /**
   * The plain Acme form of an error the Armani grammar reported.
   */
  public ParseException(peltaZa.armaniParser.ParseException e) {
    super(e.getMessage());
    currentToken = e.currentToken;
    expectedTokenSequences = e.expectedTokenSequences;
    tokenImage = e.tokenImage;
  }
}
