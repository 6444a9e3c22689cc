package peltaZa.core.globals;

import peltaZa.AcmeObject;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.io.AcmeOutputStream;

import java.io.IOException;

/**
 * The two text forms a model can be exported to: plain Acme, or Armani (Acme plus types,
 * families and design rules). The two instances are compared by identity.
 */
public final class ExportLanguage {

  public static final ExportLanguage ACME = new ExportLanguage("Acme");
  public static final ExportLanguage ARMANI = new ExportLanguage("Armani");

  private final String name;

  /**
   * The constructor is private, so ACME and ARMANI are the only instances and == is enough to
   * compare them.
   */
  private ExportLanguage (String name) {
    this.name = name;
  }

  /**
   * Writes the object in this language: exportArmani for Armani, else exportAcme.
   */
  public void export (AcmeObject obj, AcmeOutputStream s) throws IOException, AcmeException {
    // Any instance other than ARMANI, so only ACME, writes the plain Acme form.
    if (this == ARMANI) {
      obj.exportArmani(s);
    } else {
      obj.exportAcme(s);
    }
  }

  /**
   * Returns the language name, "Acme" or "Armani".
   */
  public String toString () {
    return name;
  }
}
