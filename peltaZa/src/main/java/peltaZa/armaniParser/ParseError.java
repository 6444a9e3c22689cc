package peltaZa.armaniParser;

/**
 * An unchecked failure to read a design: a ParseException (or other cause) carried through code
 * that cannot declare it, such as the loading of resources that read designs.
 */
public class ParseError extends Error {

  public ParseError(String message) {
    super(message);
  }

  /**
   * A parse error caused by the exception; its message is the exception's.
   */
  public ParseError(Throwable cause) {
    // The message is the cause's, so a cause without a message gives an error without one.
    super(cause.getMessage(), cause);
  }
}
