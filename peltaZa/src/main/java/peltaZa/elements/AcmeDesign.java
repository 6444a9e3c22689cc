package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.armaniParser.ArmaniParser;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The root of a design file: the imported designs, the global types, the families and the
 * systems. Family, system and global type names share the design's namespace.
 * <p>
 * After parsing, the whole-design passes run in this order: resolveImportedDesigns,
 * resolveTypeReferences, instantiateElements, resolveInstanceReferences, and typecheck.
 * </p>
 */
public class AcmeDesign extends AcmeElement {

  private List families = new ArrayList();
  private List systems = new ArrayList();

  /**
   * The global types (element and property types declared outside families), in order.
   */
  private List types = new ArrayList();

  /**
   * The AcmeImportedDesignRecords, in import order.
   */
  private AcmeVector importedDesigns = new AcmeVector();

  /**
   * The canonical paths of the files being imported, so that cyclic imports end.
   */
  private static List importsInProgress = new ArrayList();

  public AcmeDesign () {
    super();
  }

  /**
   * Returns a deep copy: copies of the global types, families and systems, and the same import
   * records (sharing the imported designs). Elements of the copy keep referring to the types
   * they referred to in this design.
   */
  public AcmeElement copy () {
    AcmeDesign new_design = new AcmeDesign();
    // Each record is rebuilt from its file name. A resolved record shares its resolved design with
    // the original.
    for (int i = 0; i < importedDesigns.getSize(); i++) {
      AcmeImportedDesignRecord cur_rec = (AcmeImportedDesignRecord) importedDesigns.getItemAt(i);
      AcmeImportedDesignRecord new_rec = new AcmeImportedDesignRecord(cur_rec.getFilename());
      if (cur_rec.getResolvedDesign() != null) {
        new_rec.setResolvedDesign(cur_rec.getCanonicalFilename(), cur_rec.getResolvedDesign());
      }
      new_design.importedDesigns.addItem(new_rec);
    }
    try {
      for (int i = 0; i < types.size(); i++) {
        new_design.addType(copyOfType((AcmeType) types.get(i)));
      }
      for (int i = 0; i < families.size(); i++) {
        new_design.addFamily((AcmeFamily) ((AcmeFamily) families.get(i)).copyType());
      }
      for (int i = 0; i < systems.size(); i++) {
        new_design.addSystem((AcmeSystem) ((AcmeSystem) systems.get(i)).copy());
      }
    } catch (AcmeIllegalNameException e) {
      // The names were accepted by this design, so the copy accepts them too.
    }
    copyCommonEltStructure(new_design);
    return new_design;
  }

  /**
   * A design is the root of qualified names, so its own qualified name is empty.
   */
  public String getQualifiedName () {
    return "";
  }

  /* ---------------------------------------------------------------------- */
  /* ----------------------------- Families ------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Adds a family and makes this design its parent.
   *
   * @exception AcmeIllegalNameException if the name is null, illegal, a keyword or already used
   *            in this design
   */
  public void addFamily (AcmeFamily family) throws AcmeIllegalNameException {
    // The name is checked before anything changes, so a rejected family leaves the design as it
    // was.
    checkNewChildName(family.getName(), "family");
    eltNamespace.addName(family.getName());
    families.add(family);
    family.setParent(this);
  }

  /**
   * Removes the family of this design with the given name; an unknown name does nothing.
   */
  public void removeFamily (String familyName) {
    AcmeElement family = AcmeSystem.findByName(families, familyName);
    if (family != null) {
      removeRef(families, family);
      eltNamespace.removeName(familyName);
      family.setParent(null);
    }
  }

  /**
   * Returns the families declared in this design (not those of imported designs).
   */
  public AcmeEnumeration getFamilies () {
    return enumerate(families);
  }

  /**
   * Returns the family with the given name: one of this design, else one of an imported design,
   * else null.
   */
  public AcmeFamily getFamily (String familyName) {
    // This design's own families come first, then each resolved import in import order, and the
    // first hit wins. Unresolved imports, and a design that imports itself, are skipped.
    AcmeFamily family = (AcmeFamily) AcmeSystem.findByName(families, familyName);
    for (int i = 0; (i < importedDesigns.getSize()) && (family == null); i++) {
      AcmeDesign imported = ((AcmeImportedDesignRecord) importedDesigns.getItemAt(i)).getResolvedDesign();
      if ((imported != null) && (imported != this)) {
        family = imported.getFamily(familyName);
      }
    }
    return family;
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------ Systems ------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Adds a system and makes this design its parent.
   *
   * @exception AcmeIllegalNameException if the name is null, illegal, a keyword or already used
   *            in this design
   */
  public void addSystem (AcmeSystem sys) throws AcmeIllegalNameException {
    checkNewChildName(sys.getName(), "system");
    // Systems share one namespace with families and global types, so a system cannot reuse a
    // family's or a type's name.
    eltNamespace.addName(sys.getName());
    systems.add(sys);
    sys.setParent(this);
  }

  /**
   * Does nothing if the system is not in this design.
   */
  public void removeSystem (AcmeSystem sys) {
    // The namespace and the parent change only when the system was in the list.
    if (removeRef(systems, sys)) {
      eltNamespace.removeName(sys.getName());
      sys.setParent(null);
    }
  }

  public AcmeEnumeration getSystems () {
    return enumerate(systems);
  }

  /**
   * Returns the system with the given name, or null.
   */
  public AcmeSystem getSystem (String sysName) {
    return (AcmeSystem) AcmeSystem.findByName(systems, sysName);
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------- Types -------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Adds a global element or property type and makes this design its parent.
   *
   * @exception AcmeIllegalNameException if the type name is null, illegal, a keyword or already
   *            used in this design
   */
  public void addType (AcmeType type) throws AcmeIllegalNameException {
    checkNewChildName(type.getTypeName(), "type");
    eltNamespace.addName(type.getTypeName());
    types.add(type);
    // The type's parent is set through AcmeFamily.setTypeParent, the same call removeType uses to
    // clear it.
    AcmeFamily.setTypeParent(type, this);
  }

  /**
   * Does nothing if the type is not a global type of this design.
   */
  public void removeType (AcmeType type) {
    if (removeRef(types, type)) {
      eltNamespace.removeName(type.getTypeName());
      AcmeFamily.setTypeParent(type, null);
    }
  }

  /**
   * Returns the global types of this design (not the types of its families).
   */
  public AcmeEnumeration getTypes () {
    return enumerate(types);
  }

  /**
   * Returns the global type or the family with the given name, of this design or else of an
   * imported design, or null.
   */
  public AcmeType getType (String typeName) {
    // Global types are matched first, by exact case-sensitive name, then families, then imports. A
    // family name therefore also answers as a type.
    if (typeName == null) return null;
    for (int i = 0; i < types.size(); i++) {
      if (typeName.equals(((AcmeType) types.get(i)).getTypeName())) {
        return (AcmeType) types.get(i);
      }
    }
    AcmeType found = (AcmeFamily) AcmeSystem.findByName(families, typeName);
    for (int i = 0; (i < importedDesigns.getSize()) && (found == null); i++) {
      AcmeDesign imported = ((AcmeImportedDesignRecord) importedDesigns.getItemAt(i)).getResolvedDesign();
      if ((imported != null) && (imported != this)) {
        found = imported.getType(typeName);
      }
    }
    return found;
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------ Imports ------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Records a design to import; resolveImportedDesigns() reads it. A file name already recorded
   * is ignored.
   *
   * @param filename a file name, absolute, relative to a directory of the search path (the
   *        AS_SEARCH_PATH system property), or starting with a path variable such as
   *        $AS_GLOBAL_PATH (a system property or environment variable holding directories)
   */
  public void addDesignToImport (String filename) {
    // A duplicate is recognised by matches, which accepts the name as written or a canonical path.
    if (findImportRecord(filename) == null) {
      importedDesigns.addItem(new AcmeImportedDesignRecord(filename));
    }
  }

  /**
   * Returns the AcmeImportedDesignRecords of the imports, in import order.
   */
  public AcmeVector getImportedDesigns () {
    // This returns the live vector. Records added through it skip the duplicate check in
    // addDesignToImport.
    return importedDesigns;
  }

  /**
   * Returns the design imported under the given file name (as written in the import, or its
   * canonical path), or null if there is no such import or it is not resolved.
   */
  public AcmeDesign getImportedDesign (String filename) {
    AcmeImportedDesignRecord rec = findImportRecord(filename);
    return (rec == null) ? null : rec.getResolvedDesign();
  }

  /**
   * Removes the import with the given file name (as written in the import, or its canonical
   * path); an unknown name does nothing.
   */
  public void removeImportedDesign (String filename) {
    AcmeImportedDesignRecord rec = findImportRecord(filename);
    if (rec != null) {
      importedDesigns.removeItem(rec);
    }
  }

  private AcmeImportedDesignRecord findImportRecord (String filename) {
    for (int i = 0; i < importedDesigns.getSize(); i++) {
      AcmeImportedDesignRecord rec = (AcmeImportedDesignRecord) importedDesigns.getItemAt(i);
      if (rec.matches(filename)) {
        return rec;
      }
    }
    return null;
  }

  /**
   * Reads every import not resolved yet: finds the file, parses it with the Armani parser (plain
   * Acme is a subset) and runs the resolution passes on the design read, its own imports first.
   * A file imported again while it is being imported (a cyclic import) is left unresolved.
   *
   * @exception peltaZa.armaniParser.ParseException if a file cannot be found or read, or does not
   *            parse; the imports before it stay resolved
   */
  public void resolveImportedDesigns ()
      throws peltaZa.acmeParser.ParseException, peltaZa.armaniParser.ParseException {
    for (int i = 0; i < importedDesigns.getSize(); i++) {
      AcmeImportedDesignRecord rec = (AcmeImportedDesignRecord) importedDesigns.getItemAt(i);
      // Resolved records are skipped, so calling this again reads only the imports added since the
      // last call.
      if (rec.getResolvedDesign() != null) continue;

      File file = findImportedFile(rec.getFilename());
      if (file == null) {
        // The method throws at the first missing file. Records before it stay resolved, and later
        // ones stay unresolved.
        throw new peltaZa.armaniParser.ParseException("Unable to find imported design \""
                                                      + rec.getFilename() + "\".");
      }
      String canonicalName;
      try {
        canonicalName = file.getCanonicalPath();
      } catch (IOException e) {
        // If the canonical path cannot be computed, the absolute path is used for the cycle and
        // duplicate checks instead.
        canonicalName = file.getAbsolutePath();
      }
      // A cyclic import is skipped without error, and its record stays unresolved. Lookups through
      // that record find nothing.
      if (importsInProgress.contains(canonicalName)) continue;

      // Two records naming one file, such as "a.acme" and "./a.acme", share one canonical path.
      // The file is therefore parsed once per design, and both records get the same design.
      AcmeDesign imported = findResolvedImport(canonicalName);
      if (imported == null) {
        // The path is marked before parsing and the nested passes, so an import of this file from
        // inside them is seen as cyclic. The finally block unmarks it even when parsing throws.
        // The field is static, so the mark is visible to every design.
        importsInProgress.add(canonicalName);
        try {
          imported = parseDesign(file);
          imported.resolveImportedDesigns();
          // The imported design gets the resolution passes in the usual order, but it is not
          // typechecked here.
          imported.resolveTypeReferences();
          imported.instantiateElements();
          imported.resolveInstanceReferences();
        } finally {
          importsInProgress.remove(canonicalName);
        }
      }
      // The record keeps the canonical path, which findResolvedImport compares against.
      rec.setResolvedDesign(canonicalName, imported);
    }
  }

  /**
   * Returns the design another import of this design already read from the file, or null.
   */
  private AcmeDesign findResolvedImport (String canonicalName) {
    for (int i = 0; i < importedDesigns.getSize(); i++) {
      AcmeImportedDesignRecord rec = (AcmeImportedDesignRecord) importedDesigns.getItemAt(i);
      if ((rec.getResolvedDesign() != null) && canonicalName.equals(rec.getCanonicalFilename())) {
        return rec.getResolvedDesign();
      }
    }
    return null;
  }

  /**
   * Parses a design file with the static Armani parser. An Error thrown by the parser (e.g. a
   * lexical error) becomes a ParseException.
   */
  private static AcmeDesign parseDesign (File file) throws peltaZa.armaniParser.ParseException {
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      // The static parser is constructed only once. Later files reuse it through ReInit.
      if (!ArmaniParser.parserConstructed()) {
        new ArmaniParser(in);
      }
      // The parser is static and shared. Each parse_AcmeDesign call returns before the imported
      // design reads its own imports, so a nested import never re-initialises the parser in the
      // middle of a parse.
      ArmaniParser.ReInit(in);
      ArmaniParser.initDesign();
      return ArmaniParser.parse_AcmeDesign();
    } catch (IOException e) {
      throw new peltaZa.armaniParser.ParseException("Unable to read imported design \"" + file
                                                    + "\": " + e.getMessage());
    } catch (Error e) {
      peltaZa.armaniParser.ParseException pE = new peltaZa.armaniParser.ParseException(
        "Error parsing imported design \"" + file + "\": " + e.getMessage());
      // The exception records the parser's next token at the point of failure.
      pE.currentToken = ArmaniParser.jj_nt;
      throw pE;
    } finally {
      // The stream is closed on every path, including a failed parse.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // Nothing more can be done with the file.
        }
      }
    }
  }

  /**
   * Finds the file of an import. A name starting with $VAR is tried under each directory listed
   * in the system property (or environment variable) VAR. Any other name is tried as it is, then,
   * if relative, under each directory of the AS_SEARCH_PATH system property (whose entries may
   * start with a path variable too). Returns null if no such file exists.
   */
  private static File findImportedFile (String filename) {
    List candidates = new ArrayList();
    // A $ name is tried only under the variable's directories, never under AS_SEARCH_PATH.
    if (filename.startsWith("$")) {
      candidates.addAll(expandPathVariable(filename));
    } else {
      File file = new File(filename);
      // The name as written comes first, so a file relative to the working directory wins over the
      // search path.
      candidates.add(file.getPath());
      String searchPath = System.getProperty("AS_SEARCH_PATH");
      if (!file.isAbsolute() && (searchPath != null)) {
        // Search path entries are split by the platform path separator, ':' or ';'.
        StringTokenizer dirs = new StringTokenizer(searchPath, File.pathSeparator);
        while (dirs.hasMoreTokens()) {
          List dir_paths = expandPathVariable(dirs.nextToken().trim());
          for (int i = 0; i < dir_paths.size(); i++) {
            candidates.add(new File((String) dir_paths.get(i), filename).getPath());
          }
        }
      }
    }
    for (int i = 0; i < candidates.size(); i++) {
      File file = new File((String) candidates.get(i));
      // The first candidate that is an existing regular file wins. Directories are skipped.
      if (file.isFile()) {
        return file;
      }
    }
    return null;
  }

  /**
   * Expands a leading $VAR (ended by '/' or '\') into one path per directory the variable lists;
   * a path without variable, or with an unknown one, is returned as it is.
   */
  private static List expandPathVariable (String path) {
    List paths = new ArrayList();
    if (!path.startsWith("$")) {
      paths.add(path);
      return paths;
    }
    // Example: "$AS_GLOBAL_PATH/lib/a.acme" gives the variable name "AS_GLOBAL_PATH" and the rest
    // "/lib/a.acme". With the value "/x:/y" on a ':' platform, it yields "/x/lib/a.acme" and
    // "/y/lib/a.acme".
    int end = 1;
    while ((end < path.length()) && (path.charAt(end) != '/') && (path.charAt(end) != '\\')) {
      end++;
    }
    String varName = path.substring(1, end);
    // A system property takes precedence over an environment variable of the same name.
    String value = System.getProperty(varName);
    if (value == null) {
      value = System.getenv(varName);
    }
    // An unknown variable leaves the path as written, and findImportedFile then tries it as a
    // plain file name.
    if (value == null) {
      paths.add(path);
      return paths;
    }
    StringTokenizer dirs = new StringTokenizer(value, File.pathSeparator);
    while (dirs.hasMoreTokens()) {
      // The directory is joined to the rest without adding a separator, so the rest keeps its own
      // leading '/' or '\'.
      paths.add(dirs.nextToken().trim() + path.substring(end));
    }
    return paths;
  }

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- AcmeElement ----------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Re-registers a renamed family, system or global type; other children go to the superclass.
   */
  public void childNameChanged (String oldName, AcmeObject obj) throws AcmeIllegalNameException {
    // The child is found by reference because its name has already changed. oldName is what the
    // namespace still holds.
    if (containsRef(families, obj)) {
      renameInNamespace(oldName, ((AcmeElement) obj).getName(), "family");
    } else if (containsRef(systems, obj)) {
      renameInNamespace(oldName, ((AcmeElement) obj).getName(), "system");
    } else if (containsRef(types, obj)) {
      renameInNamespace(oldName, ((AcmeType) obj).getTypeName(), "type");
    } else {
      super.childNameChanged(oldName, obj);
    }
  }

  /**
   * A system, then a family, then a global type (those of imported designs included) with the
   * given name, then what the superclass finds (properties ...).
   */
  public Object lookupName (String refName, boolean bubbleUp) {
    if (refName == null) return null;
    Object retObj = getSystem(refName);
    // Systems shadow families, and families shadow global types of the same name.
    if (retObj == null) {
      retObj = getFamily(refName);
    }
    if (retObj == null) {
      retObj = getType(refName);
    }
    if (retObj == null) {
      retObj = super.lookupName(refName, bubbleUp);
    }
    return retObj;
  }

  /**
   * The global element types, the families and the systems, in this order.
   */
  private AcmeEnumeration getTopElements () {
    AcmeEnumeration elements = new AcmeEnumeration();
    for (int i = 0; i < types.size(); i++) {
      // Only element types take part in the passes. Property types that are not elements are
      // skipped.
      if (types.get(i) instanceof AcmeElement) {
        elements.insertItem((AcmeElement) types.get(i));
      }
    }
    elements.concatenate(enumerate(families));
    elements.concatenate(enumerate(systems));
    return elements;
  }

  public void resolveTypeReferences () {
    // Every pass handles the global element types, families and systems before the design's own
    // part.
    AcmeEnumeration elements = getTopElements();
    while (elements.moreItems()) {
      ((AcmeElement) elements.getNextItem()).resolveTypeReferences();
    }
    super.resolveTypeReferences();
  }

  public void instantiateElements () {
    AcmeEnumeration elements = getTopElements();
    while (elements.moreItems()) {
      ((AcmeElement) elements.getNextItem()).instantiateElements();
    }
    super.instantiateElements();
  }

  public void resolveInstanceReferences () {
    AcmeEnumeration elements = getTopElements();
    while (elements.moreItems()) {
      ((AcmeElement) elements.getNextItem()).resolveInstanceReferences();
    }
    super.resolveInstanceReferences();
  }

  /**
   * Typechecks the global element types, the families and the systems, all of them, so that
   * every error gets reported.
   */
  public boolean typecheck () {
    boolean typechecks = true;
    AcmeEnumeration elements = getTopElements();
    while (elements.moreItems()) {
      // The element's typecheck sits before the &&, so it still runs after an earlier failure.
      // Swapping the operands would stop checking at the first failing element, and later errors
      // would go unreported.
      typechecks = ((AcmeElement) elements.getNextItem()).typecheck() && typechecks;
    }
    // super.typecheck() is evaluated first for the same reason, so it always runs.
    return super.typecheck() && typechecks;
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------- Export ------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * The global types, the families, the systems, then the common children.
   */
  protected AcmeEnumeration getChildrenToExport () {
    // Property types are exported along with the element types, ahead of the families and systems.
    AcmeEnumeration retEnum = enumerate(types);
    retEnum.concatenate(enumerate(families));
    retEnum.concatenate(enumerate(systems));
    retEnum.concatenate(super.getChildrenToExport());
    return retEnum;
  }

  /**
   * Writes the imports (import "file";) and then the top-level declarations, without braces.
   */
  private void export (AcmeOutputStream s, ExportLanguage exportLang) throws IOException, AcmeException {
    s.beginRegion(this);
    for (int i = 0; i < importedDesigns.getSize(); i++) {
      String filename = ((AcmeImportedDesignRecord) importedDesigns.getItemAt(i)).getFilename();
      // The parser undoes backslash escapes in the quoted name.
      s.writeln("import \"" + filename.replace("\\", "\\\\") + "\";");
    }
    exportAll(s, getChildrenToExport(), exportLang);
    s.endRegion(this);
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    export(s, ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    export(s, ExportLanguage.ARMANI);
  }
}
