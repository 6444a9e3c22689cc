package peltaZa.representations;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.designRules.Scope;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeSystem;
import peltaZa.elements.AcmeUnresolvedElement;

import java.io.IOException;

/**
 * A representation (sub-architecture) of an element: a system that refines the element, plus a
 * bindings map that ties the element's ports (roles) to ports (roles) inside that system.
 * <p>
 * The representation is held by the element it represents (its parent). Its system is a child of
 * that element as well: the system's parent is the represented element.
 * </p>
 */
public class AcmeRepresentation extends AcmeObject implements Scope {

  protected String name;
  protected AcmeElement parent;
  protected AcmeSystem system;

  /**
   * Created with the representation and never replaced.
   */
  protected AcmeBindingsMap bindingsMap = new AcmeBindingsMap(this);

  public AcmeRepresentation () {
  }

  public String getName () {
    return name;
  }

  /**
   * Renames the representation. Null, keyword and non-identifier names (see
   * AcmeElement.checkName) are refused and leave it unchanged. The parent, if any, is told the old
   * name so it can re-key the representation.
   */
  public void setName (String newName) throws AcmeIllegalNameException {
    // checkName throws before any field changes, so a refused name leaves both the name and the
    // parent untouched.
    AcmeElement.checkName(newName, "representation");
    String oldName = name;
    name = newName;
    if (parent != null) {
      // The old name is passed so the parent can find the entry it stored under that name.
      parent.childNameChanged(oldName, this);
    }
  }

  /**
   * Returns the represented element, or null.
   */
  public AcmeElement getParent () {
    return parent;
  }

  /**
   * Sets the represented element (called by AcmeElement.addRepresentation and
   * removeRepresentation). The system becomes a child of the new parent, and the outer end of
   * each binding that is not one of the new parent's own ports or roles, e.g. after copy(), is
   * replaced by the parent's port or role of the same name, if there is one.
   */
  public void setParent (AcmeElement newParent) {
    parent = newParent;
    if (system != null) {
      // The system always follows the represented element; on detach its parent becomes null as
      // well.
      system.setParent(newParent);
    }
    // When detached, outer ends are left pointing at the old parent's ports or roles.
    if (newParent == null) return;

    AcmeEnumeration b_enum = bindingsMap.getBindings();
    while (b_enum.moreItems()) {
      AcmeBinding cur_binding = (AcmeBinding) b_enum.getNextItem();
      AcmeElement cur_outer = cur_binding.getOuter();
      // Unresolved ends are skipped because they hold a path that resolveInstanceReferences looks
      // up later. Ends already owned by the new parent need no change.
      if ((cur_outer != null) && !(cur_outer instanceof AcmeUnresolvedElement) &&
          (cur_outer.getParent() != newParent)) {
        // There is no bubbling, so only names the new parent itself knows are found. Any element
        // of that name is taken; port or role is checked only by typecheck.
        Object found = newParent.lookupName(cur_outer.getName(), false);
        if (found instanceof AcmeElement) {
          cur_binding.setOuter((AcmeElement) found);
        }
      }
    }
  }

  /**
   * The parent's qualified name, a dot and this name; just the name without a parent.
   */
  public String getQualifiedName () {
    // For example, a parent named "C" and this name "rep" give "C.rep".
    if (parent == null) return name;
    return parent.getQualifiedName() + "." + name;
  }

  public AcmeSystem getSystem () {
    return system;
  }

  /**
   * Replaces the system. The new system gets the represented element as parent; a replaced
   * system is detached.
   */
  public void setSystem (AcmeSystem sys) {
    // Only a different old system is detached; setting the same system again keeps it attached.
    if ((system != null) && (system != sys)) {
      system.setParent(null);
    }
    system = sys;
    if (sys != null) {
      // The parent may still be null here, as in copy(), in which case the system stays without a
      // parent until setParent runs.
      sys.setParent(parent);
    }
  }

  /**
   * Returns the representation's AcmeBindingsMap.
   */
  public AcmeObject getAbstractionMap () {
    return bindingsMap;
  }

  /**
   * Names are looked up in the system first (without bubbling up); the system's own name gives
   * the system. With bubbleUp the represented element is searched next.
   */
  public Object lookupName (String refName, boolean bubbleUp) {
    Object retObj = null;
    if (system != null) {
      // bubbleUp false keeps the search inside the system; whether to go on to the represented
      // element is decided here.
      retObj = system.lookupName(refName, false);
      // The system's own name counts only when nothing inside the system has that name.
      if ((retObj == null) && (refName != null) && refName.equals(system.getName())) {
        retObj = system;
      }
    }
    if ((retObj == null) && bubbleUp && (parent != null)) {
      retObj = parent.lookupName(refName, true);
    }
    return retObj;
  }

  public void resolveTypeReferences () {
    if (system != null) {
      system.resolveTypeReferences();
    }
  }

  public void instantiateElements () {
    if (system != null) {
      system.instantiateElements();
    }
  }

  /**
   * Resolves the system's references first, so that the binding ends can then be found in it.
   */
  public void resolveInstanceReferences () {
    if (system != null) {
      system.resolveInstanceReferences();
    }
    AcmeEnumeration b_enum = bindingsMap.getBindings();
    while (b_enum.moreItems()) {
      ((AcmeBinding) b_enum.getNextItem()).resolveInstanceReferences();
    }
  }

  /**
   * Checks the system and every binding; all of them are checked even after a failure, so every
   * error gets reported.
   */
  public boolean typecheck () {
    // A representation without a system passes this part of the check.
    boolean typechecks = (system == null) || system.typecheck();
    AcmeEnumeration b_enum = bindingsMap.getBindings();
    while (b_enum.moreItems()) {
      // The binding is checked before && is evaluated, so an earlier failure never skips its check
      // or its error report.
      typechecks = ((AcmeBinding) b_enum.getNextItem()).typecheck() && typechecks;
    }
    return typechecks;
  }

  /**
   * Deep copy without a parent: the system is copied, and each binding is copied with its inner
   * end replaced by the element at the same path in the copied system. Outer ends are re-found
   * when the copy is given a parent (see setParent).
   */
  public AcmeObject copy () {
    AcmeRepresentation new_rep = new AcmeRepresentation();
    // The field is set directly rather than through setName, so there is no name check and no
    // parent notification; the copy has no parent yet.
    new_rep.name = name;
    if (system != null) {
      // Because new_rep has no parent, the copied system stays without a parent until the copy is
      // given one.
      new_rep.setSystem((AcmeSystem) system.copy());
    }

    AcmeEnumeration b_enum = bindingsMap.getBindings();
    while (b_enum.moreItems()) {
      // copyFor receives the copied system, so inner ends move to it; adding the copy to the new
      // map gives it new_rep as its representation.
      new_rep.bindingsMap.addBinding(((AcmeBinding) b_enum.getNextItem()).copyFor(new_rep.system));
    }
    return new_rep;
  }

  /**
   * Writes
   * <pre>
   * Representation name = {
   *     (the system, as exported by AcmeSystem)
   *     Bindings {
   *         inner to outer;
   *     };
   * };
   * </pre>
   * The Bindings block is left out when there are no bindings, and "name = " when the
   * representation has no name.
   */
  protected void export (AcmeOutputStream s, ExportLanguage exportLang) throws IOException, AcmeException {
    s.beginRegion(this);
    // A null name writes "Representation {".
    s.writeln("Representation " + ((name != null) ? name + " = {" : "{"));
    s.indent();
    if (system != null) {
      exportLang.export(system, s);
    }
    bindingsMap.export(s, exportLang);
    s.unIndent();
    s.writeln("};");
    s.endRegion(this);
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    export(s, ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    export(s, ExportLanguage.ARMANI);
  }
}
