package peltaZa.core.globals;

/**
 * The two text forms a model can be exported to: plain Acme, or Armani (Acme plus types,
 * families and design rules). The two instances are compared by identity.
 */
public final class ExportLanguage {

  public static final ExportLanguage ACME = new ExportLanguage("Acme");
  public static final ExportLanguage ARMANI = new ExportLanguage("Armani");

  private final String name;

  private ExportLanguage (String name) {
    this.name = name;
  }

  /**
   * Returns the language name, "Acme" or "Armani".
   */
  public String toString () {
    return name;
  }
}
