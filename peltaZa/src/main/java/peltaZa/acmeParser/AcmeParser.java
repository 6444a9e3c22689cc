package peltaZa.acmeParser;

import peltaZa.armaniParser.ArmaniParser;
import peltaZa.elements.AcmeDesign;

import java.io.InputStream;

/**
 * The static parser of plain Acme, the language without design rules and design analyses. Plain
 * Acme is the Armani grammar less those declarations, so this front end runs the one static
 * ArmaniParser in its plain-Acme mode; it is driven the same way: construct it once (a second
 * construction throws an Error) or ReInit it, then initDesign() and parse_AcmeDesign().
 */
public class AcmeParser {

  /**
   * This guards only AcmeParser's own constructor; the shared ArmaniParser is checked separately
   * in ReInit.
   */
  private static boolean constructed = false;

  /**
   * Constructs the static parser on a stream.
   *
   * @exception Error if it was constructed before: ReInit must be used then
   */
  public AcmeParser(InputStream stream) {
    if (constructed) {
      throw new Error("The static AcmeParser is already constructed: use ReInit to parse another stream.");
    }
    constructed = true;
    ReInit(stream);
  }

  /**
   * Points the parser at a new stream.
   */
  public static void ReInit(InputStream stream) {
    // The shared static ArmaniParser is reused if it exists, so plain Acme and Armani parsing
    // never construct a second one.
    if (ArmaniParser.parserConstructed()) {
      ArmaniParser.ReInit(stream);
    } else {
      new ArmaniParser(stream);
    }
  }

  public static void disable_tracing() {
    ArmaniParser.disable_tracing();
  }

  /**
   * Starts a new, empty design for the next parse.
   */
  public static void initDesign() {
    ArmaniParser.initDesign();
  }

  /**
   * Reads a whole plain Acme design. Its references are left unresolved (Acme2Armani.translate
   * resolves them).
   *
   * @return the design
   * @exception ParseError if the text is not plain Acme
   */
  public static AcmeDesign parse_AcmeDesign() {
    try {
      return ArmaniParser.parse_PlainAcmeDesign();
    } catch (peltaZa.armaniParser.ParseException e) {
      // The Armani exception becomes the plain Acme one, keeping its message and token, wrapped
      // unchecked so the method declares nothing.
      throw new ParseError(new ParseException(e));
    }
  }
}
