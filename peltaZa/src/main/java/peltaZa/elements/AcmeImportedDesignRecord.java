package peltaZa.elements;

import peltaZa.AcmeObject;

/**
 * A design imported by another design: the file name as written in the import, and once
 * AcmeDesign.resolveImportedDesigns() has found and parsed the file, its canonical path and the
 * design read from it.
 */
public class AcmeImportedDesignRecord extends AcmeObject {

  private String filename;
  /**
   * Stays null until the import is resolved. getCanonicalFilename falls back to filename.
   */
  private String canonicalFilename = null;
  private AcmeDesign resolvedDesign = null;

  /**
   * @param filename the file name as written in the import, possibly starting with a path
   *        variable such as $AS_GLOBAL_PATH
   */
  public AcmeImportedDesignRecord (String filename) {
    this.filename = filename;
  }

  /**
   * Returns the file name as written in the import.
   */
  String getFilename () {
    return filename;
  }

  /**
   * Returns the canonical path of the imported file once it was found, else the file name as
   * written in the import.
   */
  public String getCanonicalFilename () {
    return (canonicalFilename != null) ? canonicalFilename : filename;
  }

  /**
   * Returns the imported design, or null until it was resolved.
   */
  public AcmeDesign getResolvedDesign () {
    return resolvedDesign;
  }

  /**
   * Package-private, so only code in this package records a resolution.
   */
  void setResolvedDesign (String canonicalFilename, AcmeDesign design) {
    this.canonicalFilename = canonicalFilename;
    resolvedDesign = design;
  }

  /**
   * Returns whether the name is the file name of the import or its canonical path.
   */
  boolean matches (String name) {
    // A null name never matches. Before resolution, both checks compare against filename.
    return (name != null) && (name.equals(filename) || name.equals(getCanonicalFilename()));
  }
}
