package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeDuplicateNameException;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.exceptions.AcmeKeywordNameException;
import peltaZa.core.filters.NoBaseClassesEnumFilter;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.globals.LanguageConfig;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.designRules.AcmeResolutionException;
import peltaZa.designRules.DesignAnalysis;
import peltaZa.designRules.DesignRule;
import peltaZa.designRules.Scope;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.errorManagement.ElementTypecheckError;
import peltaZa.errorManagement.TypeInstantiationError;
import peltaZa.errorManagement.TypeRefResolutionError;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyBearer;
import peltaZa.properties.AcmePropertyType;
import peltaZa.representations.AcmeRepresentation;
import peltaZa.typeManagement.AcmeNamespace;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The base of all architectural elements: designs, systems, families, components, connectors,
 * ports, roles, groups, attachments, bindings and the element types.
 * <p>
 * An element has a name, a comment, a parent in the element tree (the system of a component, the
 * component of a port, the design of a system ...) and the design it belongs to. It declares and
 * instantiates element types, and holds properties, representations and design rules
 * (invariants and heuristics). The names of the element's named children live in its namespace,
 * so two children cannot share a name.
 * </p><p>
 * Subclasses hook into the whole-design passes run after parsing (resolveTypeReferences,
 * instantiateElements, resolveInstanceReferences, typecheck), into name lookup and into the
 * export, and call super for the structure common to all elements.
 * </p>
 */
public abstract class AcmeElement extends AcmeObject implements Scope, AcmePropertyBearer {

  protected String name;

  /**
   * The names of the named children (ports, roles, components, connectors, groups, systems,
   * families, types). Properties and representations are not in it.
   */
  protected AcmeNamespace eltNamespace = new AcmeNamespace();

  /**
   * The types this element was created from ("new T"), in order.
   */
  protected AcmeVector instantiatedTypes = new AcmeVector();

  /**
   * The types this element declares (": T"), in order.
   */
  private AcmeVector declaredTypes = new AcmeVector();

  private AcmeElement parent = null;

  /**
   * Only used while the element has no parent that leads to a design.
   */
  private AcmeDesign parentDesign = null;

  private String comment = null;

  /**
   * Property names are checked only against other properties (addProperty, childNameChanged), not
   * against the namespace.
   */
  private List properties = new ArrayList();
  private List representations = new ArrayList();
  private List invariants = new ArrayList();
  private List heuristics = new ArrayList();

  public AcmeElement () {
  }

  /**
   * The name is taken as it is, without any check.
   */
  public AcmeElement (String name) {
    this.name = name;
  }

  /**
   * Returns a deep copy of the element, without parent.
   */
  public abstract AcmeElement copy ();

  /* ---------------------------------------------------------------------- */
  /* ----------------------------- Identity ------------------------------- */
  /* ---------------------------------------------------------------------- */

  public String getName () {
    return name;
  }

  /**
   * Renames the element. The name must be an identifier (a letter or '_' followed by letters,
   * digits, '_' or '-') and not a keyword. If the element is registered in its parent's namespace,
   * the new name must be free there, and the parent is told about the change.
   *
   * @exception AcmeIllegalNameException if the name is refused; the element keeps its old name
   */
  public void setName (String newName) throws AcmeIllegalNameException {
    checkName(newName, "element");
    // checkName runs before this early return, so even an unchanged name must be legal; renaming
    // to the same name then does nothing and the parent is not told.
    if (newName.equals(name)) return;

    // The duplicate check applies only when the element is registered in the parent's namespace
    // under its current name; an element without a name, or one not registered there, skips it.
    if ((parent != null) && (name != null) && parent.eltNamespace.containsName(name)
        && parent.eltNamespace.containsName(newName)) {
      throw new AcmeDuplicateNameException("Attempted to rename " + name + " to " + newName
                                           + ", which is already defined in " + parent.getName() + ".");
    }
    // The name is set before the parent is told, because childNameChanged reads the new name from
    // the child itself; if the parent refuses it, the old name is put back before the exception
    // goes on.
    String oldName = name;
    name = newName;
    if (parent != null) {
      try {
        parent.childNameChanged(oldName, this);
      } catch (AcmeIllegalNameException e) {
        name = oldName;
        throw e;
      }
    }
  }

  /**
   * Returns the dotted path from the design to this element, e.g. "sys.comp.port". A system of a
   * representation is reached through the representation: "sys.comp.rep.repSys".
   */
  public String getQualifiedName () {
    // A system found in a representation of its parent is named through that representation, not
    // through the parent directly.
    AcmeRepresentation rep = getParentRepresentation();
    if (rep != null) {
      return rep.getQualifiedName() + "." + name;
    }
    // Children of a design, and elements without parent, get their bare name; the design's name
    // never appears in the path.
    if ((parent == null) || (parent instanceof AcmeDesign)) {
      return name;
    }
    return parent.getQualifiedName() + "." + name;
  }

  public String getComment () {
    return comment;
  }

  /**
   * The comment is kept verbatim, with or without its comment markers ("// text").
   */
  public void setComment (String comment) {
    this.comment = comment;
  }

  public AcmeNamespace getNamespace () {
    return eltNamespace;
  }

  /**
   * Called by a child after it was renamed (the child already carries its new name). The base
   * class checks that a renamed property does not clash with another property; subclasses
   * re-register their named children.
   *
   * @exception AcmeIllegalNameException if the new name is already used
   */
  public void childNameChanged (String oldName, AcmeObject obj) throws AcmeIllegalNameException {
    if (obj instanceof AcmeProperty) {
      String newName = ((AcmeProperty) obj).getName();
      for (int i = 0; i < properties.size(); i++) {
        AcmeProperty cur_prop = (AcmeProperty) properties.get(i);
        // The renamed property already carries the new name, so it is skipped by identity;
        // otherwise it would always clash with itself.
        if ((cur_prop != obj) && (newName != null) && newName.equals(cur_prop.getName())) {
          throw new AcmeDuplicateNameException("Attempted to redefine identifier " + newName
                                               + " as a property of " + name + ".");
        }
      }
    }
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------- Tree --------------------------------- */
  /* ---------------------------------------------------------------------- */

  public AcmeElement getParent () {
    return parent;
  }

  /**
   * Only records the parent; the adding methods of the parents (addComponent, addPort ...) call
   * it.
   */
  public void setParent (AcmeElement parent) {
    this.parent = parent;
  }

  /**
   * Returns the design the element belongs to: the one its parents lead to, else the one set
   * with setParentDesign, else null.
   */
  public AcmeDesign getParentDesign () {
    // The parent chain wins over the stored design; parentDesign is used only when no parent leads
    // to a design.
    if (parent instanceof AcmeDesign) {
      return (AcmeDesign) parent;
    }
    if (parent != null) {
      AcmeDesign design = parent.getParentDesign();
      if (design != null) return design;
    }
    return parentDesign;
  }

  public void setParentDesign (AcmeDesign design) {
    parentDesign = design;
  }

  /**
   * Returns the representation whose system this element is, or null.
   */
  public AcmeRepresentation getParentRepresentation () {
    if (parent == null) return null;
    for (int i = 0; i < parent.representations.size(); i++) {
      AcmeRepresentation cur_rep = (AcmeRepresentation) parent.representations.get(i);
      if (cur_rep.getSystem() == this) {
        return cur_rep;
      }
    }
    return null;
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------- Types -------------------------------- */
  /* ---------------------------------------------------------------------- */

  public AcmeEnumeration getDeclaredTypes () {
    return declaredTypes.enumerate();
  }

  /**
   * A null type or a type already declared is ignored.
   */
  public void addDeclaredType (AcmeElementType type) {
    if ((type != null) && !declaredTypes.contains(type)) {
      declaredTypes.addItem((AcmeObject) type);
    }
  }

  public void removeDeclaredType (AcmeElementType type) {
    declaredTypes.removeItem((AcmeObject) type);
  }

  public void removeAllDeclaredTypes () {
    declaredTypes = new AcmeVector();
  }

  public AcmeEnumeration getInstantiatedTypes () {
    return instantiatedTypes.enumerate();
  }

  /**
   * A null type or a type already instantiated is ignored.
   */
  public void addInstantiatedType (AcmeElementType type) {
    if ((type != null) && !instantiatedTypes.contains(type)) {
      instantiatedTypes.addItem((AcmeObject) type);
    }
  }

  public void removeInstantiatedType (AcmeElementType type) {
    instantiatedTypes.removeItem((AcmeObject) type);
  }

  public void removeAllInstantiatedTypes () {
    instantiatedTypes = new AcmeVector();
  }

  /**
   * Returns whether the type is one of the types this element was created from.
   */
  public boolean instantiatesType (AcmeElementType type) {
    return (type != null) && instantiatedTypes.contains(type);
  }

  /**
   * Returns whether the element declares the type or one of its subtypes. For an element type,
   * its supertypes count as declared.
   */
  public boolean declaresType (AcmeElementType type) {
    if (type == null) return false;
    List pending = new ArrayList();
    List visited = new ArrayList();
    addItems(pending, declaredTypes);
    if (this instanceof AcmeElementType) {
      addItems(pending, ((AcmeElementType) this).getSuperTypes());
    }
    // Breadth-first walk from the declared types up through the supertypes. The match is tested
    // before the visited check, and visited compares by identity, so a cycle among supertypes ends
    // the walk instead of looping.
    while (!pending.isEmpty()) {
      Object cur_type = pending.remove(0);
      if (cur_type == type) return true;
      if (!containsRef(visited, cur_type) && (cur_type instanceof AcmeElementType)) {
        visited.add(cur_type);
        addItems(pending, ((AcmeElementType) cur_type).getSuperTypes());
      }
    }
    return false;
  }

  /**
   * Returns the types visible from this element, each once: the types of the families that
   * enclose it or that its enclosing systems declare or instantiate (with their super families),
   * then the design's own types and families and those of its imported designs.
   */
  public AcmeEnumeration getAvailableTypes () {
    AcmeVector types = new AcmeVector();
    // Scopes are walked from this element outward until enclosingScope returns null at the design;
    // addNewItems keeps the first occurrence, so the types of inner families come before the
    // design's own types.
    for (AcmeElement scope = this; scope != null; scope = enclosingScope(scope)) {
      if (scope instanceof AcmeDesign) {
        AcmeDesign design = (AcmeDesign) scope;
        addNewItems(types, design.getTypes());
        addNewItems(types, design.getFamilies());
        AcmeEnumeration records = design.getImportedDesigns().enumerate();
        while (records.moreItems()) {
          // A record whose design did not resolve is skipped; the imports of an imported design
          // are not followed here.
          AcmeDesign imported = ((AcmeImportedDesignRecord) records.getNextItem()).getResolvedDesign();
          if (imported != null) {
            addNewItems(types, imported.getTypes());
            addNewItems(types, imported.getFamilies());
          }
        }
      } else {
        List families = familiesOf(scope);
        for (int i = 0; i < families.size(); i++) {
          addNewItems(types, ((AcmeFamily) families.get(i)).getTypes());
        }
      }
    }
    return types.enumerate();
  }

  /**
   * Resolves a type name in the scopes enclosing this element (see getAvailableTypes for the
   * order), or returns null. A qualified name "Fam.T" names the type T of the family Fam.
   */
  private AcmeType findType (String typeName) {
    // dot > 0 keeps a name starting with '.' from being split. Only the first dot splits: for
    // "A.B.C" the family A is asked for the type "B.C". The family name is itself resolved through
    // the scope walk.
    int dot = typeName.indexOf('.');
    if (dot > 0) {
      AcmeType family = findType(typeName.substring(0, dot));
      return (family instanceof AcmeFamily) ? ((AcmeFamily) family).getType(typeName.substring(dot + 1)) : null;
    }
    // The innermost scope that knows the name wins, so a family type hides a design type of the
    // same name.
    for (AcmeElement scope = this; scope != null; scope = enclosingScope(scope)) {
      AcmeType found = null;
      if (scope instanceof AcmeDesign) {
        found = ((AcmeDesign) scope).getType(typeName);
      } else {
        List families = familiesOf(scope);
        for (int i = 0; (i < families.size()) && (found == null); i++) {
          found = ((AcmeFamily) families.get(i)).getType(typeName);
        }
      }
      if (found != null) return found;
    }
    return null;
  }

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- Properties ------------------------------ */
  /* ---------------------------------------------------------------------- */

  /**
   * Returns the property with the given name, or null.
   */
  public AcmeProperty getProperty (String propName) {
    if (propName == null) return null;
    for (int i = 0; i < properties.size(); i++) {
      AcmeProperty cur_prop = (AcmeProperty) properties.get(i);
      if (propName.equals(cur_prop.getName())) {
        return cur_prop;
      }
    }
    return null;
  }

  /**
   * Returns the properties in the order they were added.
   */
  public AcmeEnumeration getProperties () {
    return enumerate(properties);
  }

  public int getNumberOfProperties () {
    return properties.size();
  }

  /**
   * Adds a property and makes this element its scope.
   *
   * @exception AcmeIllegalNameException if the property has no name or the element already has a
   *            property with that name
   */
  public void addProperty (AcmeProperty p) throws AcmeIllegalNameException {
    if (p.getName() == null) {
      throw new AcmeIllegalNameException("Error.  Attempted to add a property with null name to " + name + ".");
    }
    if (getProperty(p.getName()) != null) {
      throw new AcmeDuplicateNameException("Attempted to redefine identifier " + p.getName()
                                           + " as a property of " + name + ".");
    }
    properties.add(p);
    p.setScope(this);
  }

  /**
   * An unknown name does nothing.
   */
  public void removeProperty (String propName) {
    AcmeProperty p = getProperty(propName);
    if (p != null) {
      removeProperty(p);
    }
  }

  public void removeProperty (AcmeProperty p) {
    // The scope is cleared only if the property was held here, so a property of another element
    // keeps its scope.
    if (removeRef(properties, p)) {
      p.setScope(null);
    }
  }

  /**
   * Gives the destination a copy of each property of this element, replacing a property of the
   * same name it already has.
   */
  public void copyProperties (AcmeElement dest) {
    for (int i = 0; i < properties.size(); i++) {
      AcmeProperty cur_prop = (AcmeProperty) properties.get(i);
      // Removing first lets the copy replace a same-named property instead of failing as a
      // duplicate.
      dest.removeProperty(cur_prop.getName());
      try {
        dest.addProperty(cur_prop.copy());
      } catch (AcmeIllegalNameException e) {
        // The name was accepted here and is free in the destination after the removal.
      }
    }
  }

  /* ---------------------------------------------------------------------- */
  /* -------------------------- Representations --------------------------- */
  /* ---------------------------------------------------------------------- */

  public AcmeEnumeration getRepresentations () {
    return enumerate(representations);
  }

  /**
   * Returns the representation with the given name, or null.
   */
  public AcmeRepresentation getRepresentation (String repName) {
    if (repName == null) return null;
    for (int i = 0; i < representations.size(); i++) {
      AcmeRepresentation cur_rep = (AcmeRepresentation) representations.get(i);
      if (repName.equals(cur_rep.getName())) {
        return cur_rep;
      }
    }
    return null;
  }

  /**
   * Adds a representation and makes this element its parent (and the parent of its system).
   */
  public void addRepresentation (AcmeRepresentation rep) {
    if (!containsRef(representations, rep)) {
      representations.add(rep);
      rep.setParent(this);
    }
  }

  /**
   * An unknown name does nothing.
   */
  public void removeRepresentation (String repName) {
    AcmeRepresentation rep = getRepresentation(repName);
    if (rep != null) {
      removeRef(representations, rep);
      rep.setParent(null);
    }
  }

  /**
   * Gives the destination a copy of each representation of this element.
   */
  public void copyRepresentations (AcmeElement dest) {
    for (int i = 0; i < representations.size(); i++) {
      dest.addRepresentation((AcmeRepresentation) ((AcmeRepresentation) representations.get(i)).copy());
    }
  }

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- Design rules ---------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Adds an invariant and makes this element its scope. A rule already held is ignored.
   */
  public void addInvariant (DesignRule rule) {
    if (!containsRef(invariants, rule)) {
      invariants.add(rule);
      rule.setDesignRuleScope(this);
    }
  }

  public void removeInvariant (DesignRule rule) {
    removeRef(invariants, rule);
  }

  /**
   * Adds a heuristic and makes this element its scope. A rule already held is ignored.
   */
  public void addHeuristic (DesignRule rule) {
    if (!containsRef(heuristics, rule)) {
      heuristics.add(rule);
      rule.setDesignRuleScope(this);
    }
  }

  public void removeHeuristic (DesignRule rule) {
    removeRef(heuristics, rule);
  }

  /**
   * Returns the element's invariants and, if includeInherited, those of its declared types (for an
   * element type: of its supertypes), transitively.
   */
  public AcmeEnumeration getInvariants (boolean includeInherited) {
    AcmeEnumeration rules = new AcmeEnumeration();
    collectRules(this, true, includeInherited, rules, new ArrayList());
    return rules;
  }

  /**
   * Returns the element's heuristics and, if includeInherited, those of its declared types (for an
   * element type: of its supertypes), transitively.
   */
  public AcmeEnumeration getHeuristics (boolean includeInherited) {
    AcmeEnumeration rules = new AcmeEnumeration();
    collectRules(this, false, includeInherited, rules, new ArrayList());
    return rules;
  }

  private static void collectRules (AcmeElement elt, boolean wantInvariants, boolean includeInherited,
                                    AcmeEnumeration rules, List visited) {
    // visited compares by identity; a type reached twice, through two declared types or a
    // supertype cycle, adds its rules once, and a cycle ends instead of recursing forever.
    if (containsRef(visited, elt)) return;
    visited.add(elt);
    List own_rules = wantInvariants ? elt.invariants : elt.heuristics;
    for (int i = 0; i < own_rules.size(); i++) {
      // The element's own rules come first, then those of each type in list order, depth first.
      rules.insertItem((AcmeObject) own_rules.get(i));
    }
    if (!includeInherited) return;

    List types = new ArrayList();
    addItems(types, elt.declaredTypes);
    if (elt instanceof AcmeElementType) {
      addItems(types, ((AcmeElementType) elt).getSuperTypes());
    }
    for (int i = 0; i < types.size(); i++) {
      // Entries that are not elements are skipped and contribute no rules.
      if (types.get(i) instanceof AcmeElement) {
        collectRules((AcmeElement) types.get(i), wantInvariants, true, rules, visited);
      }
    }
  }

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- Name lookup ----------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Looks a name up among the element's properties, then its representations (by the name of the
   * representation, then by the name of its system); "self" is the element itself. With
   * bubbleUp, a name not found is looked up in the parent (or, without parent, in the design).
   * Subclasses search their own children first and then call this.
   */
  public Object lookupName (String refName, boolean bubbleUp) {
    if (refName == null) return null;

    Object retObj = getProperty(refName);
    if (retObj == null) {
      retObj = getRepresentation(refName);
    }
    // The condition on retObj stops at the first match, so a representation's own name wins over
    // the name of a representation's system.
    for (int i = 0; (i < representations.size()) && (retObj == null); i++) {
      AcmeSystem rep_sys = ((AcmeRepresentation) representations.get(i)).getSystem();
      if ((rep_sys != null) && refName.equals(rep_sys.getName())) {
        retObj = rep_sys;
      }
    }
    // "self" is tried only after properties and representations, so one of those named "self" in
    // any case would be returned instead of the element.
    if ((retObj == null) && refName.equalsIgnoreCase("self")) {
      retObj = this;
    }
    if ((retObj == null) && bubbleUp) {
      // Without a parent the lookup goes on in the design; a design has no enclosing scope, so
      // bubbling ends there.
      AcmeElement scope = enclosingScope(this);
      if (scope != null) {
        retObj = scope.lookupName(refName, true);
      }
    }
    return retObj;
  }

  /**
   * For an element type: "self" (in any case) is the type itself; otherwise the resolved
   * supertypes are asked in list order, without bubbling up. Returns null if none knows the name.
   */
  Object lookupInSuperTypes (String refName) {
    if (refName == null) return null;
    if (refName.equalsIgnoreCase("self")) return this;

    // The cast requires this to be an element type; on any other element it throws
    // ClassCastException.
    AcmeVector superTypes = ((AcmeElementType) this).getSuperTypes();
    Object retObj = null;
    for (int i = 0; (i < superTypes.getSize()) && (retObj == null); i++) {
      // Unresolved supertypes are skipped; the first resolved supertype that knows the name wins.
      if (!(superTypes.getItemAt(i) instanceof AcmeUnresolvedElementType)) {
        retObj = ((AcmeElementType) superTypes.getItemAt(i)).lookupName(refName, false);
      }
    }
    return retObj;
  }

  /* ---------------------------------------------------------------------- */
  /* -------------------------- Whole-design passes ----------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Replaces the unresolved declared and instantiated types by the types of that name visible
   * from the element, and resolves the type references of the design rules and of the
   * representations. Names that do not resolve to an element type are reported.
   */
  public void resolveTypeReferences () {
    resolveTypeList(declaredTypes);
    resolveTypeList(instantiatedTypes);

    // The rules are gathered into one list, invariants first; a rule that fails to resolve is
    // reported and the others are still resolved.
    List rules = new ArrayList(invariants);
    rules.addAll(heuristics);
    for (int i = 0; i < rules.size(); i++) {
      try {
        ((DesignRule) rules.get(i)).resolveTypeReferences();
      } catch (AcmeResolutionException e) {
        reportResolutionError(e);
      }
    }
    for (int i = 0; i < representations.size(); i++) {
      ((AcmeRepresentation) representations.get(i)).resolveTypeReferences();
    }
  }

  private void resolveTypeList (AcmeVector types) {
    // Entries are replaced in place at the same index, so the size does not change during the
    // loop. A name that fails stays in the list as an unresolved type.
    for (int i = 0; i < types.getSize(); i++) {
      if (!(types.getItemAt(i) instanceof AcmeUnresolvedElementType)) continue;
      AcmeUnresolvedElementType curUnresolvedType = (AcmeUnresolvedElementType) types.getItemAt(i);
      String typeName = curUnresolvedType.getTypeName();
      AcmeType resolvedType = findType(typeName);

      // A name bound to a type that is not an element type gets its own message and is not
      // substituted.
      if (resolvedType instanceof AcmeElementType) {
        types.setItemAt((AcmeObject) resolvedType, i);
      } else {
        reportUnresolvedType(curUnresolvedType, (resolvedType == null)
          ? "Unable to resolve type \"" + typeName + "\" of " + getQualifiedName()
          : "Type \"" + typeName + "\" of " + getQualifiedName() + " is not an element type.");
      }
    }
  }

  /**
   * For an element type of the given kind (port, role or group type): replaces its unresolved
   * supertypes in place by the types of those names in the parent family, else the parent design,
   * else the design the type belongs to. A name that does not resolve, or names a type that is
   * neither of the kind nor a prototype, is reported and stays unresolved.
   *
   * @param kindName the kind as written in the messages, e.g. "port"
   */
  void resolveSuperTypes (Class kind, String kindName) {
    AcmeVector superTypes = ((AcmeElementType) this).getSuperTypes();
    for (int i = 0; i < superTypes.getSize(); i++) {
      if (!(superTypes.getItemAt(i) instanceof AcmeUnresolvedElementType)) continue;
      AcmeUnresolvedElementType curUnresolvedType = (AcmeUnresolvedElementType) superTypes.getItemAt(i);
      String typeName = curUnresolvedType.getTypeName();
      AcmeType resolvedType = null;

      // The parent family or design is tried first; when the parent is the design itself, the
      // fallback below asks the same design again.
      if (parent instanceof AcmeFamily) {
        resolvedType = ((AcmeFamily) parent).getType(typeName);
      } else if (parent instanceof AcmeDesign) {
        resolvedType = ((AcmeDesign) parent).getType(typeName);
      }
      if ((resolvedType == null) && (getParentDesign() != null)) {
        resolvedType = getParentDesign().getType(typeName);
      }

      if (resolvedType == null) {
        reportUnresolvedType(curUnresolvedType,
          "Unable to resolve supertype \"" + typeName + "\" of " + kindName + " type " + name);
      } else if (!kind.isInstance(resolvedType) && !(resolvedType instanceof AcmeElementProtoType)) {
        // kindName must be non-empty for charAt(0); "port" gives "Port type \"P\"'s supertype ...
        // is not a port or element type."
        reportUnresolvedType(curUnresolvedType, Character.toUpperCase(kindName.charAt(0)) + kindName.substring(1)
          + " type \"" + name + "\"'s supertype \"" + typeName + "\" is not a " + kindName + " or element type.");
      } else {
        superTypes.setItemAt((AcmeObject) resolvedType, i);
      }
    }
  }

  /**
   * Reports a type name that does not resolve as a TypeRefResolutionError of this element.
   */
  void reportUnresolvedType (AcmeUnresolvedElementType unresolvedType, String errorMsg) {
    TypeRefResolutionError badTypeRefError = new TypeRefResolutionError(this, errorMsg, unresolvedType.getTypeName());
    badTypeRefError.setUnresolvedRef(unresolvedType);
    AcmeErrorManager.errorDetected(badTypeRefError);
  }

  /**
   * Reports an instantiated type this element cannot be instantiated from as a
   * TypeInstantiationError: an unresolved type, a type of another kind, or no type at all.
   *
   * @param eltKind the element's kind as written in the messages, e.g. "port"
   * @param typeKind the kind of type it needs, e.g. "port type" or "family"
   */
  void reportBadInstantiatedType (AcmeObject curType, String eltKind, String typeKind) {
    // A null type is not an AcmeType and gets the generic message.
    if (curType instanceof AcmeType) {
      String errorMsg = (curType instanceof AcmeUnresolvedElementType)
        ? "Instantiation Error.  Unable to instantiate unresolved element type: "
          + ((AcmeType) curType).getTypeName() + " in " + eltKind + ": " + name
        : "Instantiation Error.  Type: " + ((AcmeType) curType).getTypeName() + " is not a " + typeKind
          + ".  Therefore it can not be used to instantiate " + eltKind + ": " + name;
      AcmeErrorManager.errorDetected(new TypeInstantiationError(this, errorMsg, (AcmeType) curType));
    } else {
      AcmeErrorManager.errorDetected(new TypeInstantiationError(this,
        "Instantiation Error.  Attempted to instantiate a completely unrecognizable type in " + eltKind + ": " + name));
    }
  }

  /**
   * Instantiates the systems of the representations. Subclasses first unify themselves with their
   * instantiated types.
   */
  public void instantiateElements () {
    for (int i = 0; i < representations.size(); i++) {
      ((AcmeRepresentation) representations.get(i)).instantiateElements();
    }
  }

  /**
   * Resolves the element references of the design rules and of the representations.
   */
  public void resolveInstanceReferences () {
    List rules = new ArrayList(invariants);
    rules.addAll(heuristics);
    for (int i = 0; i < rules.size(); i++) {
      try {
        ((DesignRule) rules.get(i)).resolveInstanceReferences();
      } catch (AcmeResolutionException e) {
        reportResolutionError(e);
      }
    }
    for (int i = 0; i < representations.size(); i++) {
      ((AcmeRepresentation) representations.get(i)).resolveInstanceReferences();
    }
  }

  static void reportResolutionError (AcmeResolutionException e) {
    // An exception that carries no error is dropped without a report.
    if (e.getError() != null) {
      AcmeErrorManager.errorDetected(e.getError());
    }
  }

  /**
   * Typechecks every representation, so all errors get reported; subclasses add their own checks.
   */
  public boolean typecheck () {
    boolean typechecks = true;
    for (int i = 0; i < representations.size(); i++) {
      // The call comes before the && so every representation is typechecked even after one fails;
      // with the operands swapped, the first failure would skip the rest and their errors would go
      // unreported.
      typechecks = ((AcmeRepresentation) representations.get(i)).typecheck() && typechecks;
    }
    return typechecks;
  }

  /**
   * Reports the outcome of the type manager's check of this element: errorRepaired on success,
   * else the causal error it left, or a generic error if it left none.
   *
   * @return typechecks
   */
  boolean reportTypecheck (boolean typechecks, String genericMsg) {
    if (typechecks) {
      AcmeErrorManager.errorRepaired(this);
      return true;
    }
    // The causal error is popped off the type manager's shared stack; on success the stack is not
    // touched.
    AcmeError eltTypeError = AcmeTypeManager.typecheckingErrorStack.popCausalError();
    if (eltTypeError == null) {
      eltTypeError = new ElementTypecheckError(this, genericMsg, this);
    }
    AcmeErrorManager.errorDetected(eltTypeError);
    return false;
  }

  /* ---------------------------------------------------------------------- */
  /* -------------------------------- Copy -------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Copies into the destination what all elements share: name, comment, design, declared and
   * instantiated types (the type objects themselves), copies of the properties,
   * representations and design rules.
   */
  public void copyCommonEltStructure (AcmeElement dest) {
    // The name is assigned directly, with no checkName and no namespace registration.
    dest.name = name;
    dest.comment = comment;
    // The design is stored so a copy that has no parent still reaches the same design.
    dest.parentDesign = getParentDesign();
    // The type objects are shared with the copy, not copied.
    for (int i = 0; i < declaredTypes.getSize(); i++) {
      dest.addDeclaredType((AcmeElementType) declaredTypes.getItemAt(i));
    }
    for (int i = 0; i < instantiatedTypes.getSize(); i++) {
      dest.addInstantiatedType((AcmeElementType) instantiatedTypes.getItemAt(i));
    }
    copyProperties(dest);
    copyRepresentations(dest);
    for (int i = 0; i < invariants.size(); i++) {
      dest.addInvariant((DesignRule) ((DesignRule) invariants.get(i)).copy());
    }
    for (int i = 0; i < heuristics.size(); i++) {
      dest.addHeuristic((DesignRule) ((DesignRule) heuristics.get(i)).copy());
    }
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------- Export ------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Returns the children written inside the element's braces: properties, invariants, heuristics
   * and representations. Subclasses append their own children.
   */
  protected AcmeEnumeration getChildrenToExport () {
    AcmeEnumeration retEnum = new AcmeEnumeration();
    retEnum.concatenate(enumerate(properties));
    retEnum.concatenate(enumerate(invariants));
    retEnum.concatenate(enumerate(heuristics));
    retEnum.concatenate(enumerate(representations));
    return retEnum;
  }

  /**
   * Writes the comment on lines of its own. Lines that are already comments ("//" lines, "/*"
   * blocks) are written as they are; other lines get a "// " in front.
   */
  public void exportComment (AcmeOutputStream s) throws IOException {
    if (comment == null) return;
    boolean inBlock = false;
    // Both '\r' and '\n' are delimiters and a run of them counts as one, so "\r\n" breaks once and
    // empty lines vanish.
    StringTokenizer lines = new StringTokenizer(comment, "\r\n");
    while (lines.hasMoreTokens()) {
      String line = lines.nextToken().trim();
      if (line.length() == 0) continue;
      if (inBlock || line.startsWith("/*") || line.startsWith("//")) {
        s.writeln(line);
      } else {
        s.writeln("// " + line);
      }
      if (inBlock || line.startsWith("/*")) {
        inBlock = !line.endsWith("*/");
      }
    }
  }

  /**
   * Writes an element instance:
   * <pre>
   * Keyword name : D1, D2 = new I1, I2 extended with {
   *     children
   * };
   * </pre>
   * " : D1, D2" is left out without declared types, and "new I1, I2 extended with " without
   * instantiated types. Built-in base types are not written. In Armani the comment comes first;
   * in Acme, design rules and design analyses are left out.
   */
  public void exportEltInstance (AcmeOutputStream s, String eltKeyword, AcmeEnumeration children,
                                 ExportLanguage exportLang) throws IOException, AcmeException {
    // The comment is written before beginRegion, so it lies outside the element's region.
    if (exportLang == ExportLanguage.ARMANI) {
      exportComment(s);
    }
    s.beginRegion(this);
    StringBuffer header = new StringBuffer(eltKeyword + " " + name);
    appendTypeNames(header, " : ", declaredTypes);
    header.append(" = ");
    // Example: declared T and instantiated T give "Component c : T = new T extended with {"; with
    // no types it is "Component c = {".
    if (appendTypeNames(header, "new ", instantiatedTypes)) {
      header.append(" extended with ");
    }
    header.append("{");
    s.writeln(header.toString());
    exportChildren(s, children, exportLang);
    s.writeln("};");
    s.endRegion(this);
  }

  /**
   * Writes an element type:
   * <pre>
   * Keyword name extends S1, S2 with {
   *     children
   * };
   * </pre>
   * or "Keyword name = {" when the type has no supertypes other than built-in base types. In
   * Armani the comment comes first; in Acme, design rules and design analyses are left out.
   */
  public void exportEltType (AcmeOutputStream s, String typeKeyword, AcmeEnumeration children,
                             ExportLanguage exportLang) throws IOException, AcmeException {
    if (exportLang == ExportLanguage.ARMANI) {
      exportComment(s);
    }
    s.beginRegion(this);
    StringBuffer header = new StringBuffer(typeKeyword + " " + name);
    // An element that is not an element type has no supertypes and gets the "= {" form.
    AcmeVector superTypes = (this instanceof AcmeElementType)
      ? ((AcmeElementType) this).getSuperTypes() : new AcmeVector();
    if (appendTypeNames(header, " extends ", superTypes)) {
      header.append(" with {");
    } else {
      header.append(" = {");
    }
    s.writeln(header.toString());
    exportChildren(s, children, exportLang);
    s.writeln("};");
    s.endRegion(this);
  }

  /**
   * Appends the prefix and the comma-separated names of the types other than the built-in base
   * types; returns whether there were any.
   */
  private static boolean appendTypeNames (StringBuffer buf, String prefix, AcmeVector types) {
    AcmeEnumeration types_enum = types.enumerate(new NoBaseClassesEnumFilter());
    if (!types_enum.moreItems()) return false;
    buf.append(prefix);
    String sep = "";
    while (types_enum.moreItems()) {
      buf.append(sep + ((AcmeType) types_enum.getNextItem()).getTypeName());
      sep = ", ";
    }
    return true;
  }

  /**
   * Writes the children one indentation level deeper.
   */
  static void exportChildren (AcmeOutputStream s, AcmeEnumeration children, ExportLanguage exportLang)
      throws IOException, AcmeException {
    s.indent();
    exportAll(s, children, exportLang);
    s.unIndent();
  }

  /**
   * Writes each object in the given language; in Acme, design rules and design analyses are left
   * out.
   */
  protected static void exportAll (AcmeOutputStream s, AcmeEnumeration objects, ExportLanguage exportLang)
      throws IOException, AcmeException {
    while (objects.moreItems()) {
      AcmeObject obj = objects.getNextItem();
      // In Armani every object is written.
      if ((exportLang == ExportLanguage.ARMANI) || !isArmaniOnly(obj)) {
        exportLang.export(obj, s);
      }
    }
  }

  /**
   * Design rules and design analyses have no plain Acme form.
   */
  static boolean isArmaniOnly (AcmeObject obj) {
    return (obj instanceof DesignRule) || (obj instanceof DesignAnalysis);
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------ Helpers ------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Checks that a name is not null, is an identifier (a letter or '_' followed by letters,
   * digits, '_' or '-') and is not a keyword.
   *
   * @param what the kind of name, used in the messages, e.g. "component"
   * @exception AcmeIllegalNameException if the name is refused (AcmeKeywordNameException for a
   *            keyword)
   */
  public static void checkName (String newName, String what) throws AcmeIllegalNameException {
    if (newName == null) {
      throw new AcmeIllegalNameException("Error.  Attempted to set a " + what + " name to null.");
    }
    // The keyword test comes first, so a keyword gets AcmeKeywordNameException rather than the
    // syntax message.
    if (LanguageConfig.isAcmeKeyword(newName)) {
      throw new AcmeKeywordNameException("Illegal keyword \"" + newName + "\" used for " + what + " name.");
    }
    // Character.isLetter accepts any Unicode letter, not just ASCII. '-' is allowed after the
    // first character only: "_a-1" is legal, "1a", "-a" and "" are not.
    boolean legal = (newName.length() > 0)
      && (Character.isLetter(newName.charAt(0)) || (newName.charAt(0) == '_'));
    for (int i = 1; legal && (i < newName.length()); i++) {
      char c = newName.charAt(i);
      legal = Character.isLetterOrDigit(c) || (c == '_') || (c == '-');
    }
    if (!legal) {
      throw new AcmeIllegalNameException("Illegal " + what + " name \"" + newName
                                         + "\": a name is a letter or '_' followed by letters, digits, '_' or '-'.");
    }
  }

  /**
   * Checks the name of a child about to be added: legal, and free in this element's namespace.
   */
  void checkNewChildName (String childName, String what) throws AcmeIllegalNameException {
    checkName(childName, what);
    // Only the namespace is consulted; properties are not in it, so this check lets a child share
    // a name with a property.
    if (eltNamespace.containsName(childName)) {
      throw new AcmeDuplicateNameException("Attempted to redefine identifier " + childName
                                           + " as an added " + what + ".");
    }
  }

  /**
   * Re-registers a renamed child in the namespace.
   *
   * @exception AcmeIllegalNameException if the new name is null or already used; the namespace is
   *            then unchanged
   */
  void renameInNamespace (String oldName, String newName, String what) throws AcmeIllegalNameException {
    if (newName == null) {
      throw new AcmeIllegalNameException("Error.  Attempted to set a " + what + " name to null.");
    }
    // Returning on an unchanged name must come before the duplicate check, since the old name is
    // in the namespace and would be reported as a clash with itself.
    if (newName.equals(oldName)) return;
    // The check comes before the removal, so a refused rename leaves the namespace as it was.
    if (eltNamespace.containsName(newName)) {
      throw new AcmeDuplicateNameException("Attempted to redefine identifier " + newName
                                           + " as a renamed " + what + ".");
    }
    if (oldName != null) {
      eltNamespace.removeName(oldName);
    }
    eltNamespace.addName(newName);
  }

  /**
   * The element a dotted path names below root (e.g. "c.p": port p of component c), looking each
   * name up without bubbling up, or null if a name is missing or is not an element.
   */
  protected static AcmeElement findBelow (AcmeElement root, String path) {
    Object cur = root;
    StringTokenizer names = new StringTokenizer(path, ".");
    // The walk stops at the first name that is missing or resolves to a non-element, such as a
    // property, and then returns null; an empty path returns root. StringTokenizer drops empty
    // segments, so "c..p" reads as "c.p".
    while (names.hasMoreTokens() && (cur instanceof AcmeElement)) {
      // Without bubbling up, names outside root are never found.
      cur = ((AcmeElement) cur).lookupName(names.nextToken(), false);
    }
    return (cur instanceof AcmeElement) ? (AcmeElement) cur : null;
  }

  /**
   * The scope around an element: its parent, or without parent its design (none for a design).
   */
  static AcmeElement enclosingScope (AcmeElement elt) {
    // The parent is tried before the design test, so a design with a parent yields that parent.
    if (elt.parent != null) return elt.parent;
    if (elt instanceof AcmeDesign) return null;
    return elt.getParentDesign();
  }

  /**
   * The families whose types are visible in an element: a family itself, or the families a
   * system declares or instantiates; each followed by its super families, transitively.
   */
  private static List familiesOf (AcmeElement elt) {
    List types = new ArrayList();
    // Only families and systems contribute; for any other element the list is empty and that scope
    // adds no types.
    if (elt instanceof AcmeFamily) {
      types.add(elt);
    } else if (elt instanceof AcmeSystem) {
      addItems(types, elt.declaredTypes);
      addItems(types, elt.instantiatedTypes);
    }
    List families = new ArrayList();
    // types grows while it is walked, so super families appended at the end are visited too,
    // breadth first; containsRef on families lists each family once and keeps a cycle of super
    // families from looping forever. Entries that are not families are skipped.
    for (int i = 0; i < types.size(); i++) {
      if ((types.get(i) instanceof AcmeFamily) && !containsRef(families, types.get(i))) {
        families.add(types.get(i));
        addItems(types, ((AcmeFamily) types.get(i)).getSuperTypes());
      }
    }
    return families;
  }

  /**
   * Returns a copy of a type: copyType() for element types, copy() for property types.
   */
  static AcmeType copyOfType (AcmeType type) {
    if (type instanceof AcmeElementType) {
      return ((AcmeElementType) type).copyType();
    } else if (type instanceof AcmePropertyType) {
      return ((AcmePropertyType) type).copy();
    }
    // Any other type is returned itself, not copied.
    return type;
  }

  /**
   * Returns an enumeration over a snapshot of the list.
   */
  static AcmeEnumeration enumerate (List items) {
    // The enumeration is a new container, so later adds and removes on the list do not change it.
    AcmeEnumeration retEnum = new AcmeEnumeration(items.size());
    for (int i = 0; i < items.size(); i++) {
      retEnum.insertItem((AcmeObject) items.get(i));
    }
    return retEnum;
  }

  private static void addItems (List dest, AcmeVector items) {
    for (int i = 0; i < items.getSize(); i++) {
      dest.add(items.getItemAt(i));
    }
  }

  private static void addNewItems (AcmeVector dest, AcmeEnumeration items) {
    while (items.moreItems()) {
      AcmeObject item = items.getNextItem();
      if (!dest.contains(item)) {
        dest.addItem(item);
      }
    }
  }

  static boolean containsRef (List items, Object obj) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) == obj) return true;
    }
    return false;
  }

  /**
   * Removes the object itself (not an equal one); returns whether it was there.
   */
  static boolean removeRef (List items, Object obj) {
    // Compares by ==, so an equal but distinct object is left in the list.
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) == obj) {
        items.remove(i);
        return true;
      }
    }
    return false;
  }
}
