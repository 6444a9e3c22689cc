package peltaZa.core.globals;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Settings of the language shared by the model and the parsers: the reserved words.
 */
public final class LanguageConfig {

  /**
   * The reserved words of Acme and Armani, in lower case. Keywords are case-insensitive, so a
   * name is checked in lower case. None of them may name an element, type or property, because
   * the exported text could not be parsed back.
   */
  private static final String[] KEYWORDS = {
    // declarations
    "import", "family", "style", "system", "design", "component", "connector", "port", "role",
    "group", "members", "element", "type", "property", "properties", "extends", "with", "new",
    "extended", "attachment", "attachments", "to", "representation", "rep", "bindings",
    // property types and literals
    "int", "float", "boolean", "string", "set", "sequence", "record", "enum", "any",
    "true", "false",
    // design rules and expressions
    "rule", "invariant", "heuristic", "analysis", "external", "forall", "exists", "unique",
    "select", "collect", "in", "and", "or", "union", "intersection", "difference"
  };

  /**
   * This is filled once by the static block below and only read afterwards.
   */
  private static final Set<String> keywordSet = new HashSet<String>();

  static {
    for (int i = 0; i < KEYWORDS.length; i++) {
      keywordSet.add(KEYWORDS[i]);
    }
  }

  /**
   * This class has only static members and is never instantiated.
   */
  private LanguageConfig () {
  }

  /**
   * Returns whether the name is a reserved word of the language, in any case. A null name is
   * not a keyword.
   *
   * @param name the name to check, may be null
   */
  public static boolean isAcmeKeyword (String name) {
    // Locale.ENGLISH keeps the lower-casing independent of the default locale. Under a Turkish
    // locale, "IMPORT" would lower-case with a dotless i and so miss "import".
    return (name != null) && keywordSet.contains(name.toLowerCase(Locale.ENGLISH));
  }
}
