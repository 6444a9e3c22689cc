package peltaZa.tools.converters;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.designRules.Scope;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeImportedDesignRecord;
import peltaZa.elements.AcmeUnresolvedAttachment;
import peltaZa.elements.AcmeUnresolvedElementType;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyType;
import peltaZa.properties.AnyType;
import peltaZa.tools.GraphWalker;
import peltaZa.tools.WalkerElementOperation;

/**
 * Turns a design as the parsers leave it into the form the rest of the program works on. A
 * design read as plain Acme comes with its imports, type names and attachment ends still
 * unresolved: the resolution passes are run on it (imports, type references, instantiation of
 * the types, instance references), as the Armani pipeline does after parsing. Then every
 * property whose type was only known by name when it was read (a property type of an imported
 * family, say) gets the property type of that name. A design that is already complete is left
 * as it is.
 */
public class Acme2Armani {

  protected Acme2Armani () {
  }

  /**
   * Completes the design in place. Problems (an import that cannot be read, a name that does
   * not resolve) are reported to the AcmeErrorManager.
   *
   * @param design the design read by a parser; null is ignored
   */
  public static void translate (AcmeDesign design) {
    if (design == null) {
      return;
    }
    if (needsResolution(design)) {
      try {
        design.resolveImportedDesigns();
      } catch (peltaZa.acmeParser.ParseException | peltaZa.armaniParser.ParseException e) {
        AcmeErrorManager.errorDetected(new AcmeError(design, "Error importing design: " + e.getMessage()));
      }
      design.resolveTypeReferences();
      design.instantiateElements();
      design.resolveInstanceReferences();
    }
    resolvePropertyTypes(design);
  }

  /**
   * Whether the design has an import not read yet, a type known only by name or an attachment
   * whose ends are not found yet.
   */
  static boolean needsResolution (AcmeDesign design) {
    AcmeVector imports = design.getImportedDesigns();
    for (int i = 0; i < imports.getSize(); i++) {
      if (((AcmeImportedDesignRecord) imports.getItemAt(i)).getResolvedDesign() == null) {
        return true;
      }
    }
    final boolean[] found = { false };
    walk(design, new WalkerElementOperation() {
      public void doElementOp (AcmeElement elt) {
        if (!found[0]) {
          found[0] = (elt instanceof AcmeUnresolvedAttachment)
            || hasUnresolved(elt.getDeclaredTypes()) || hasUnresolved(elt.getInstantiatedTypes())
            || ((elt instanceof AcmeElementType) && hasUnresolved(((AcmeElementType) elt).getSuperTypes().enumerate()));
        }
      }
    });
    return found[0];
  }

  private static boolean hasUnresolved (AcmeEnumeration types) {
    while (types.moreItems()) {
      if (types.getNextItem() instanceof AcmeUnresolvedElementType) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gives each property typed by a stand-in "any" type of another name the property type of
   * that name visible from the property, when there is one.
   */
  static void resolvePropertyTypes (final AcmeDesign design) {
    walk(design, new WalkerElementOperation() {
      public void doElementOp (AcmeElement elt) {
        resolvePropertyTypes(design, elt.getProperties());
      }
    });
  }

  private static void resolvePropertyTypes (AcmeDesign design, AcmeEnumeration props) {
    while (props.moreItems()) {
      AcmeProperty prop = (AcmeProperty) props.getNextItem();
      if ((prop.getType() instanceof AnyType) && !"any".equals(prop.getType().getTypeName())) {
        AcmePropertyType type = findPropertyType(design, prop.getScope(), prop.getType().getTypeName());
        if ((type != null) && (type != prop.getType())) {
          prop.setType(type);
        }
      }
      resolvePropertyTypes(design, prop.getProperties());
    }
  }

  /**
   * Looks the name up from the property's scope, then among the types of the design, of its
   * families and of the designs it imports.
   */
  private static AcmePropertyType findPropertyType (AcmeDesign design, Scope scope, String name) {
    Object found = (scope != null) ? scope.lookupName(name, true) : null;
    if (found instanceof AcmePropertyType) {
      return (AcmePropertyType) found;
    }
    found = findIn(design, name);
    AcmeVector imports = design.getImportedDesigns();
    for (int i = 0; !(found instanceof AcmePropertyType) && (i < imports.getSize()); i++) {
      AcmeDesign imported = ((AcmeImportedDesignRecord) imports.getItemAt(i)).getResolvedDesign();
      if (imported != null) {
        found = findIn(imported, name);
      }
    }
    return (found instanceof AcmePropertyType) ? (AcmePropertyType) found : null;
  }

  private static Object findIn (AcmeDesign design, String name) {
    Object found = design.getType(name);
    AcmeEnumeration families = design.getFamilies();
    while (!(found instanceof AcmePropertyType) && families.moreItems()) {
      found = ((AcmeFamily) families.getNextItem()).getType(name);
    }
    return found;
  }

  /**
   * Applies the operation to every element of the design, the element types declared at the
   * design level included.
   */
  private static void walk (AcmeDesign design, WalkerElementOperation op) {
    GraphWalker.WalkOverAllElements(design, op, GraphWalker.PRE_ORDER);
    AcmeEnumeration types = design.getTypes();
    while (types.moreItems()) {
      AcmeObject type = types.getNextItem();
      if (type instanceof AcmeElement) {
        op.doElementOp((AcmeElement) type);
      }
    }
  }
}
