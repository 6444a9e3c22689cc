package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.designRules.AcmeResolutionException;
import peltaZa.designRules.DesignAnalysis;
import peltaZa.properties.AcmePropertyType;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A family (architectural style) is a system type. It declares element and property types, and
 * like a system it may hold components, connectors, attachments and properties: the default
 * structure a system instantiating the family receives. Families extend other families; the
 * types of the super families are visible in the family. A family may also declare design
 * analyses.
 */
public class AcmeFamily extends AcmeSystem implements AcmeElementType {

  /**
   * Holds only families and unresolved element types, as filtered by addSuperType.
   * resolveTypeReferences replaces unresolved entries in place.
   */
  protected AcmeVector superTypes = new AcmeVector();

  /**
   * The element and property types declared in the family, in order. Their names are in the
   * family's namespace.
   */
  private List types = new ArrayList();

  private List designAnalyses = new ArrayList();

  public AcmeFamily (String typeName) {
    super(typeName);
  }

  public String getTypeName () {
    return getName();
  }

  public void setTypeName (String typeName) throws AcmeIllegalNameException {
    setName(typeName);
  }

  /**
   * Only families and unresolved types are accepted; any other type is ignored.
   */
  public void addSuperType (AcmeElementType superType) {
    // A null superType fails both tests and is ignored.
    if ((superType instanceof AcmeFamily) || (superType instanceof AcmeUnresolvedElementType)) {
      superTypes.addItem((AcmeObject) superType);
    }
  }

  public void removeSuperType (AcmeElementType superType) {
    superTypes.removeItem((AcmeObject) superType);
  }

  /**
   * Returns the field itself, so changes made through it affect this family.
   */
  public AcmeVector getSuperTypes () {
    return superTypes;
  }

  /**
   * Returns a deep copy: copies of the types, of the system structure and of the design analyses,
   * the common element structure and the same supertypes.
   */
  public AcmeElementType copyType () {
    AcmeFamily new_fam = new AcmeFamily(getTypeName());
    for (int i = 0; i < types.size(); i++) {
      try {
        new_fam.addType(copyOfType((AcmeType) types.get(i)));
      } catch (AcmeIllegalNameException e) {
        // The names were accepted by this family, so the copy accepts them too.
      }
    }
    copySystemStructure(new_fam);
    copyCommonEltStructure(new_fam);
    superTypes.copyItems(new_fam.superTypes);
    for (int i = 0; i < designAnalyses.size(); i++) {
      // Each analysis is copied, and addDesignAnalysis makes the new family the scope of the copy.
      new_fam.addDesignAnalysis((DesignAnalysis) ((DesignAnalysis) designAnalyses.get(i)).copy());
    }
    return new_fam;
  }

  public AcmeElement copy () {
    return (AcmeElement) copyType();
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------- Types -------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Returns the types declared in this family (not those of its super families).
   */
  public AcmeEnumeration getTypes () {
    return enumerate(types);
  }

  /**
   * Returns the type of this family with the given name, else the one its super families have,
   * else null.
   */
  public AcmeType getType (String typeName) {
    return lookupType(typeName, new ArrayList());
  }

  private AcmeType lookupType (String typeName, List visited) {
    // visited holds the families already searched. A cycle such as A extends B extends A therefore
    // ends here instead of recursing without end, and a family reached by two paths is searched
    // once.
    if ((typeName == null) || containsRef(visited, this)) return null;
    visited.add(this);
    for (int i = 0; i < types.size(); i++) {
      AcmeType cur_type = (AcmeType) types.get(i);
      // The match is exact and case-sensitive, unlike "self". Own types come before any super
      // family, and super families are searched depth-first in list order, so the first match
      // wins.
      if (typeName.equals(cur_type.getTypeName())) {
        return cur_type;
      }
    }
    for (int i = 0; i < superTypes.getSize(); i++) {
      // Unresolved entries are skipped, so before resolveTypeReferences only this family's own
      // types are found.
      if (superTypes.getItemAt(i) instanceof AcmeFamily) {
        AcmeType found = ((AcmeFamily) superTypes.getItemAt(i)).lookupType(typeName, visited);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Adds an element or property type and makes this family its parent.
   *
   * @exception AcmeIllegalNameException if the type name is null, illegal, a keyword or already
   *            used in this family
   */
  public void addType (AcmeType type) throws AcmeIllegalNameException {
    // The name is checked first, so a rejected type leaves the namespace, the list and its parent
    // unchanged.
    checkNewChildName(type.getTypeName(), "type");
    eltNamespace.addName(type.getTypeName());
    types.add(type);
    setTypeParent(type, this);
  }

  /**
   * Does nothing if the type is not declared in this family.
   */
  public void removeType (AcmeType type) {
    // removeRef returns false when the type is not held here, so the namespace and parent of a
    // type held elsewhere are left alone.
    if (!removeRef(types, type)) return;
    eltNamespace.removeName(type.getTypeName());
    setTypeParent(type, null);
  }

  /**
   * Makes the element (an AcmeDesign or AcmeFamily) the parent of an element or property type.
   */
  static void setTypeParent (AcmeType type, AcmeElement parent) {
    // A type that is neither an AcmeElement nor an AcmePropertyType gets no parent.
    if (type instanceof AcmeElement) {
      ((AcmeElement) type).setParent(parent);
    } else if (type instanceof AcmePropertyType) {
      ((AcmePropertyType) type).setParent(parent);
    }
  }

  public AcmeEnumeration getDesignAnalyses () {
    return enumerate(designAnalyses);
  }

  /**
   * Adds a design analysis declared in this family and makes the family its scope. An analysis
   * already held is ignored.
   */
  public void addDesignAnalysis (DesignAnalysis analysis) {
    // Adding the same analysis again neither duplicates it nor resets its scope.
    if (!containsRef(designAnalyses, analysis)) {
      designAnalyses.add(analysis);
      analysis.setParentScope(this);
    }
  }

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- AcmeElement ----------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Re-registers a renamed type; other children go to the superclass.
   */
  public void childNameChanged (String oldName, AcmeObject obj) throws AcmeIllegalNameException {
    if (containsRef(types, obj)) {
      renameInNamespace(oldName, ((AcmeType) obj).getTypeName(), "type");
    } else {
      super.childNameChanged(oldName, obj);
    }
  }

  /**
   * "self" (in any case) is the family. Otherwise a type or member of the family (searched like
   * in a system, without bubbling up), then one of the super families; with bubbleUp, then the
   * enclosing scopes.
   */
  public Object lookupName (String refName, boolean bubbleUp) {
    if (refName == null) return null;
    if (refName.equalsIgnoreCase("self")) return this;

    Object retObj = lookupMember(refName, new ArrayList());
    // Enclosing scopes are asked only when neither the family nor any super family has the name.
    if ((retObj == null) && bubbleUp) {
      retObj = super.lookupName(refName, true);
    }
    return retObj;
  }

  private Object lookupMember (String refName, List visited) {
    if (containsRef(visited, this)) return null;
    visited.add(this);
    Object retObj = null;
    for (int i = 0; (i < types.size()) && (retObj == null); i++) {
      if (refName.equals(((AcmeType) types.get(i)).getTypeName())) {
        retObj = types.get(i);
      }
    }
    if (retObj == null) {
      // The superclass lookup runs without bubbling up. Own types and members are searched before
      // super families, so they shadow same-named members there. Prototypes do the opposite and
      // search their super types first.
      retObj = super.lookupName(refName, false);
    }
    for (int i = 0; (i < superTypes.getSize()) && (retObj == null); i++) {
      if (superTypes.getItemAt(i) instanceof AcmeFamily) {
        // This calls lookupMember, not lookupName, so the visited list is shared and a cycle of
        // super families ends. No super family bubbles up.
        retObj = ((AcmeFamily) superTypes.getItemAt(i)).lookupMember(refName, visited);
      }
    }
    return retObj;
  }

  /**
   * Resolves the super families first (by name in the design), then the references of the
   * family's element types and design analyses, then those of its system structure.
   */
  public void resolveTypeReferences () {
    for (int i = 0; i < superTypes.getSize(); i++) {
      if (!(superTypes.getItemAt(i) instanceof AcmeUnresolvedElementType)) continue;
      AcmeUnresolvedElementType curUnresolvedType = (AcmeUnresolvedElementType) superTypes.getItemAt(i);
      String typeName = curUnresolvedType.getTypeName();
      // Super families are looked up only in the parent design. A family with no parent design
      // reports every unresolved super family.
      AcmeType resolvedType = (getParentDesign() == null) ? null : getParentDesign().getType(typeName);

      // instanceof is false for null, so both a missing name and a type that is not a family go to
      // the error branch, and the entry stays unresolved.
      if (resolvedType instanceof AcmeFamily) {
        superTypes.setItemAt((AcmeObject) resolvedType, i);
      } else {
        reportUnresolvedType(curUnresolvedType, (resolvedType == null)
          ? "Unable to resolve supertype \"" + typeName + "\" of family " + getTypeName()
          : "Family \"" + getTypeName() + "\"'s supertype \"" + typeName + "\" is not a family.");
      }
    }

    // Super families are resolved before the types. A prototype resolving its super types through
    // this family's getType can then find types declared in the super families, because lookupType
    // skips unresolved entries.
    for (int i = 0; i < types.size(); i++) {
      if (types.get(i) instanceof AcmeElement) {
        ((AcmeElement) types.get(i)).resolveTypeReferences();
      }
    }
    for (int i = 0; i < designAnalyses.size(); i++) {
      try {
        ((DesignAnalysis) designAnalyses.get(i)).resolveTypeReferences();
      } catch (AcmeResolutionException e) {
        reportResolutionError(e);
      }
    }
    // The system structure is resolved last, after the super families and the types.
    super.resolveTypeReferences();
  }

  public void instantiateElements () {
    for (int i = 0; i < types.size(); i++) {
      if (types.get(i) instanceof AcmeElement) {
        ((AcmeElement) types.get(i)).instantiateElements();
      }
    }
    super.instantiateElements();
  }

  public void resolveInstanceReferences () {
    for (int i = 0; i < types.size(); i++) {
      if (types.get(i) instanceof AcmeElement) {
        ((AcmeElement) types.get(i)).resolveInstanceReferences();
      }
    }
    super.resolveInstanceReferences();
  }

  /**
   * Checks the family against its super families with the type manager (reporting as
   * AcmeSystem.typecheck does), then each of its element types and its system structure.
   */
  public boolean typecheck () {
    boolean typechecks = AcmeTypeManager.typecheckFamily(this);
    reportTypecheck(typechecks, "Family " + getTypeName() + " does not typecheck.");
    for (int i = 0; i < types.size(); i++) {
      if (types.get(i) instanceof AcmeElementType) {
        // typecheck() is called before && so that every type is checked and reports its errors,
        // even after an earlier failure.
        typechecks = ((AcmeElementType) types.get(i)).typecheck() && typechecks;
      }
    }
    // typecheckStructure runs first for the same reason and is never skipped by a failed type.
    return typecheckStructure() && typechecks;
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------- Export ------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * The types and design analyses, then the children of a system.
   */
  protected AcmeEnumeration getChildrenToExport () {
    AcmeEnumeration retEnum = enumerate(types);
    retEnum.concatenate(enumerate(designAnalyses));
    retEnum.concatenate(super.getChildrenToExport());
    return retEnum;
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Family", getChildrenToExport(), ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Family", getChildrenToExport(), ExportLanguage.ARMANI);
  }
}
