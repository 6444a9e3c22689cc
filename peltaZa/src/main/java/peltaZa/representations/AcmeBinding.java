package peltaZa.representations;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;
import peltaZa.elements.AcmeUnresolvedElement;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.errorManagement.ElementTypecheckError;

import java.io.IOException;

/**
 * A binding of a representation: it ties a port (role) of the represented component (connector),
 * the outer end, to a port (role) inside the representation's system, the inner end.
 * <p>
 * Either end may be an AcmeUnresolvedElement holding a dotted path (the outer one relative to the
 * represented element, the inner one relative to the representation's system) until
 * resolveInstanceReferences() replaces it with the element it names.
 * </p>
 */
public class AcmeBinding extends AcmeElement {

  protected AcmeElement outer;
  protected AcmeElement inner;

  /**
   * The representation whose bindings map holds this binding, or null.
   */
  protected AcmeRepresentation parentRep;

  /**
   * @param outer the port or role of the represented element (may be null)
   * @param inner the port or role inside the representation's system (may be null)
   */
  public AcmeBinding (AcmeElement outer, AcmeElement inner) {
    this.outer = outer;
    this.inner = inner;
  }

  public AcmeElement getOuter () {
    return outer;
  }

  public AcmeElement getInner () {
    return inner;
  }

  void setOuter (AcmeElement outer) {
    this.outer = outer;
  }

  public AcmeRepresentation getParentRep () {
    return parentRep;
  }

  void setParentRep (AcmeRepresentation rep) {
    parentRep = rep;
  }

  /**
   * The copy binds the same two elements and has copies of the properties, but belongs to no
   * representation.
   */
  public AcmeElement copy () {
    AcmeBinding new_binding = new AcmeBinding(outer, inner);
    // parentRep stays null; the caller must add the copy to a bindings map to give it a
    // representation.
    copyProperties(new_binding);
    return new_binding;
  }

  /**
   * The copy of this binding for a copied representation whose system is newSystem: its inner
   * end is the element at the same path in newSystem, if there is one.
   */
  AcmeBinding copyFor (AcmeSystem newSystem) {
    AcmeBinding new_binding = (AcmeBinding) copy();
    // An unresolved inner end still holds its path text and resolves later against whatever system
    // it is given. Only a resolved end is looked up by path here.
    if ((inner != null) && !(inner instanceof AcmeUnresolvedElement) && (newSystem != null)) {
      // getInnerPath uses this binding's own representation, so the path is taken relative to the
      // old system and then looked up in newSystem.
      AcmeElement new_inner = findBelow(newSystem, getInnerPath());
      // When newSystem has nothing at that path, the copy keeps the original inner element.
      if (new_inner != null) {
        new_binding.inner = new_inner;
      }
    }
    return new_binding;
  }

  /**
   * Replaces unresolved ends by the elements they name: the outer path is looked up from the
   * represented element, the inner path from the representation's system. A path that does not
   * resolve is reported by AcmeUnresolvedElement and that end stays unresolved.
   */
  public void resolveInstanceReferences () {
    super.resolveInstanceReferences();
    // Without a representation neither path has a scope, so both ends stay as they are.
    if (parentRep != null) {
      outer = resolveEnd(outer, parentRep.getParent());
      inner = resolveEnd(inner, parentRep.getSystem());
    }
  }

  private static AcmeElement resolveEnd (AcmeElement end, AcmeElement scope) {
    if (!(end instanceof AcmeUnresolvedElement) || (scope == null)) return end;
    // The unresolved end is given the scope as its parent, and its path is looked up from there.
    // This happens even when the lookup then fails.
    end.setParent(scope);
    AcmeElement resolved = ((AcmeUnresolvedElement) end).getResolvedInstanceReference();
    // A failed lookup keeps the unresolved element, so a later call tries again.
    return (resolved != null) ? resolved : end;
  }

  /**
   * A binding typechecks when both ends are resolved, both are ports or both are roles, and the
   * outer end belongs to the represented element. A failure is reported as an
   * ElementTypecheckError; success marks earlier errors of this binding repaired.
   */
  public boolean typecheck () {
    String problem = null;
    // A null end counts as unresolved, so a binding built with nulls never typechecks.
    if ((outer == null) || (inner == null) ||
        (outer instanceof AcmeUnresolvedElement) || (inner instanceof AcmeUnresolvedElement)) {
      problem = "has an unresolved end";
    } else if (!((outer instanceof AcmePort) && (inner instanceof AcmePort)) &&
               !((outer instanceof AcmeRole) && (inner instanceof AcmeRole))) {
      problem = "must bind two ports or two roles";
    } else if ((parentRep != null) && (outer.getParent() != parentRep.getParent())) {
      problem = "has an outer end that does not belong to the represented element";
    }

    if (problem == null) {
      AcmeErrorManager.errorRepaired(this);
      return true;
    }
    // Example message: "Binding sub.p to p has an unresolved end."
    AcmeErrorManager.errorDetected(new ElementTypecheckError(this,
      "Binding " + getInnerPath() + " to " + getOuterPath() + " " + problem + ".", this));
    return false;
  }

  /**
   * The inner end as written in the text: its dotted path below the representation's system.
   */
  String getInnerPath () {
    return pathBelow(inner, (parentRep == null) ? null : parentRep.getSystem());
  }

  /**
   * The outer end as written in the text: its path below the represented element, i.e. its name.
   */
  String getOuterPath () {
    return pathBelow(outer, (parentRep == null) ? null : parentRep.getParent());
  }

  /**
   * Dotted path from root (excluded) down to elt, e.g. "sub.p" for port p of component sub in the
   * system root. Without root on its parent chain the path starts at elt's topmost ancestor. An
   * unresolved element already holds its path as its name.
   */
  static String pathBelow (AcmeElement elt, AcmeElement root) {
    // A missing end yields "", so it shows as empty text both in messages and in the exported
    // binding.
    if (elt == null) return "";
    if (elt instanceof AcmeUnresolvedElement) return elt.getName();
    StringBuffer path = new StringBuffer(elt.getName());
    // With root null, or root not an ancestor, the loop runs to the topmost ancestor, and that
    // ancestor's name is included.
    for (AcmeElement cur = elt.getParent(); (cur != null) && (cur != root); cur = cur.getParent()) {
      path.insert(0, cur.getName() + ".");
    }
    return path.toString();
  }

  /**
   * Writes "inner to outer;" (see getInnerPath and getOuterPath). Properties, if any, go in a
   * block between the outer end and the semicolon, as for attachments.
   */
  protected void export (AcmeOutputStream s, ExportLanguage exportLang) throws IOException, AcmeException {
    s.beginRegion(this);
    s.write(getInnerPath() + " to " + getOuterPath());
    if (getNumberOfProperties() > 0) {
      // The empty writeln ends the path line, so "{ " starts on its own indented line.
      s.writeln(""); s.indent(); s.writeln("{ ");
      AcmeEnumeration propsEnum = getProperties();
      // Properties are sorted so they are written in creation order whatever order they are stored
      // in.
      propsEnum.sortByCreationOrder();
      exportAll(s, propsEnum, exportLang);
      // No newline here, so the semicolon below follows the brace as "};".
      s.write("}");
      s.unIndent();
    }
    s.writeln(";");
    s.endRegion(this);
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    export(s, ExportLanguage.ACME);
  }

  /**
   * Only the Armani form writes the element comment before the binding.
   */
  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    exportComment(s);
    export(s, ExportLanguage.ARMANI);
  }
}
