package peltaZa.acmeParser;

/**
 * The unchecked error AcmeParser.parse_AcmeDesign() throws for a text that is not plain Acme.
 * Its message is the one of the ParseException that describes the problem, which it carries as
 * its cause.
 */
public class ParseError extends Error {

  public ParseError(ParseException cause) {
    super(cause.getMessage(), cause);
  }

  /**
   * Returns the exception describing the problem: where it is and what was expected there.
   */
  public ParseException getParseException() {
    // The only constructor stores a ParseException as the cause, so this cast cannot fail.
    return (ParseException) getCause();
  }
}
