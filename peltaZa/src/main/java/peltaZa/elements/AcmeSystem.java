package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A system: a configuration of components and connectors, the attachments between their ports
 * and roles, and groups. Component, connector and group names share the system's namespace. A
 * system usually declares (and instantiates) the families it is built in.
 */
public class AcmeSystem extends AcmeElement {

  /**
   * The four lists keep children in the order they were added, and lookups and export walk them in
   * that order. The names of components, connectors and groups are also held in eltNamespace.
   * Attachments have no name entry.
   */
  private List components = new ArrayList();
  private List connectors = new ArrayList();
  private List groups = new ArrayList();
  private List attachments = new ArrayList();

  public AcmeSystem (String name) {
    super(name);
  }

  /**
   * Returns a deep copy: copies of the components, connectors and groups, the attachments joining
   * the copied ports and roles, and the common element structure.
   */
  public AcmeElement copy () {
    AcmeSystem new_sys = new AcmeSystem(getName());
    copySystemStructure(new_sys);
    copyCommonEltStructure(new_sys);
    return new_sys;
  }

  /**
   * Gives the destination copies of the components, connectors and groups, then of the
   * attachments. An attachment is re-made between the copied port and role of the same names; an
   * attachment whose ends are not found there is copied as an unresolved attachment naming them.
   */
  void copySystemStructure (AcmeSystem dest) {
    try {
      // Components and connectors are copied first because the attachment loop below finds the
      // copied ports and roles by name in dest.
      for (int i = 0; i < components.size(); i++) {
        dest.addComponent((AcmeComponent) ((AcmeComponent) components.get(i)).copy());
      }
      for (int i = 0; i < connectors.size(); i++) {
        dest.addConnector((AcmeConnector) ((AcmeConnector) connectors.get(i)).copy());
      }
      // Groups come after the components and connectors, so their members can be found in dest.
      for (int i = 0; i < groups.size(); i++) {
        dest.addGroup((AcmeGroup) ((AcmeGroup) groups.get(i)).copy());
      }
    } catch (AcmeIllegalNameException e) {
      // The names were accepted by this system, so the copy accepts them too.
    }

    // Each attachment is rebuilt against dest's own port and role, so the copy never refers to
    // this system's ports or roles.
    for (int i = 0; i < attachments.size(); i++) {
      AcmeAttachment cur_att = (AcmeAttachment) attachments.get(i);
      AcmeAttachment new_att = null;
      // Only a resolved attachment whose port, role and both parents are present can be rebuilt.
      // For example, port p of component C attached to role r of connector K becomes dest's C.p
      // attached to K.r. Anything else becomes an unresolved copy.
      if (!(cur_att instanceof AcmeUnresolvedAttachment) && (cur_att.getPort() != null)
          && (cur_att.getRole() != null) && (cur_att.getPort().getParent() != null)
          && (cur_att.getRole().getParent() != null)) {
        AcmeComponent new_comp = dest.getComponent(cur_att.getPort().getParent().getName());
        AcmeConnector new_conn = dest.getConnector(cur_att.getRole().getParent().getName());
        AcmePort new_port = (new_comp == null) ? null : new_comp.getPort(cur_att.getPort().getName());
        AcmeRole new_role = (new_conn == null) ? null : new_conn.getRole(cur_att.getRole().getName());
        if ((new_port != null) && (new_role != null)) {
          new_att = new AcmeAttachment(new_port, new_role);
          cur_att.copyProperties(new_att);
          cur_att.copyRepresentations(new_att);
          new_att.setComment(cur_att.getComment());
        }
      }
      if (new_att == null) {
        new_att = new AcmeUnresolvedAttachment(cur_att);
      }
      // The creation order is kept so that export, which sorts attachments by creation order, puts
      // the copy where the original stood.
      new_att.setCreationOrder(cur_att.getCreationOrder());
      dest.addAttachment(new_att);
    }
  }

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- Components ------------------------------ */
  /* ---------------------------------------------------------------------- */

  /**
   * Adds a component and makes this system its parent.
   *
   * @exception AcmeIllegalNameException if the name is null, illegal, a keyword or already used
   *            in this system
   */
  public void addComponent (AcmeComponent comp) throws AcmeIllegalNameException {
    // The name is checked before anything changes, so a rejected name leaves the namespace, the
    // list and the parent as they were.
    checkNewChildName(comp.getName(), "component");
    eltNamespace.addName(comp.getName());
    components.add(comp);
    comp.setParent(this);
  }

  /**
   * Removes the component together with the attachments of its ports. Does nothing if the
   * component is not in this system.
   */
  public void removeComponent (AcmeComponent comp) {
    // removeRef answering false means the component is not here, and then its attachments, name
    // and parent are left alone.
    if (!removeRef(components, comp)) return;
    // The attachments of each port are removed before the parent is cleared, so none stays in the
    // list pointing at a detached port.
    AcmeEnumeration ports = comp.getPorts();
    while (ports.moreItems()) {
      removeAttachmentsOf((AcmeElement) ports.getNextItem());
    }
    // Freeing the name lets a later component, connector or group reuse it.
    eltNamespace.removeName(comp.getName());
    comp.setParent(null);
  }

  /**
   * An unknown name does nothing.
   */
  public void removeComponent (String compName) {
    AcmeComponent comp = getComponent(compName);
    if (comp != null) {
      removeComponent(comp);
    }
  }

  /**
   * Returns the component with the given name, or null.
   */
  public AcmeComponent getComponent (String compName) {
    return (AcmeComponent) findByName(components, compName);
  }

  public AcmeEnumeration getComponents () {
    return enumerate(components);
  }

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- Connectors ------------------------------ */
  /* ---------------------------------------------------------------------- */

  /**
   * Adds a connector and makes this system its parent.
   *
   * @exception AcmeIllegalNameException if the name is null, illegal, a keyword or already used
   *            in this system
   */
  public void addConnector (AcmeConnector conn) throws AcmeIllegalNameException {
    checkNewChildName(conn.getName(), "connector");
    eltNamespace.addName(conn.getName());
    connectors.add(conn);
    conn.setParent(this);
  }

  /**
   * Removes the connector together with the attachments of its roles. Does nothing if the
   * connector is not in this system.
   */
  public void removeConnector (AcmeConnector conn) {
    // The roles' attachments go before the parent is cleared, as in removeComponent.
    if (!removeRef(connectors, conn)) return;
    AcmeEnumeration roles = conn.getRoles();
    while (roles.moreItems()) {
      removeAttachmentsOf((AcmeElement) roles.getNextItem());
    }
    eltNamespace.removeName(conn.getName());
    conn.setParent(null);
  }

  /**
   * An unknown name does nothing.
   */
  public void removeConnector (String connName) {
    AcmeConnector conn = getConnector(connName);
    if (conn != null) {
      removeConnector(conn);
    }
  }

  /**
   * Returns the connector with the given name, or null.
   */
  public AcmeConnector getConnector (String connName) {
    return (AcmeConnector) findByName(connectors, connName);
  }

  public AcmeEnumeration getConnectors () {
    return enumerate(connectors);
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------ Groups -------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Adds a group and makes this system its parent.
   *
   * @exception AcmeIllegalNameException if the name is null, illegal, a keyword or already used
   *            in this system
   */
  public void addGroup (AcmeGroup group) throws AcmeIllegalNameException {
    checkNewChildName(group.getName(), "group");
    eltNamespace.addName(group.getName());
    groups.add(group);
    group.setParent(this);
  }

  /**
   * Does nothing if the group is not in this system.
   */
  public void removeGroup (AcmeGroup group) {
    if (!removeRef(groups, group)) return;
    eltNamespace.removeName(group.getName());
    group.setParent(null);
  }

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- Attachments ----------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Adds an attachment and makes this system its parent. An attachment already in the system, or
   * a second attachment between the same port and role, is ignored.
   */
  public void addAttachment (AcmeAttachment att) {
    // The identity check stops the same object from being listed twice.
    if (containsRef(attachments, att)) return;
    // Unresolved attachments are never compared by their ends, so two that name the same port and
    // role can both be added.
    if (!(att instanceof AcmeUnresolvedAttachment) && (att.getPort() != null) && (att.getRole() != null)
        && (getAttachment(att.getPort(), att.getRole()) != null)) {
      return;
    }
    attachments.add(att);
    att.setParent(this);
  }

  /**
   * Attaches the port to the role, unless they are attached already.
   */
  public void addAttachment (AcmePort port, AcmeRole role) {
    addAttachment(new AcmeAttachment(port, role));
  }

  /**
   * Removes the attachment, or else an equal one (the same port and role, or for an unresolved
   * attachment the same names). Does nothing if there is none.
   */
  public void removeAttachment (AcmeAttachment att) {
    // The first pass looks for this very object. The second, only if that fails, accepts an equal
    // attachment, so the exact instance wins when both are present.
    AcmeAttachment found = null;
    for (int i = 0; (i < attachments.size()) && (found == null); i++) {
      if (attachments.get(i) == att) found = att;
    }
    for (int i = 0; (i < attachments.size()) && (found == null); i++) {
      if (att.equals(attachments.get(i))) found = (AcmeAttachment) attachments.get(i);
    }
    if (found != null) {
      removeRef(attachments, found);
      found.setParent(null);
    }
  }

  /**
   * Returns the attachment of the port to the role, or null.
   */
  public AcmeAttachment getAttachment (AcmePort port, AcmeRole role) {
    for (int i = 0; i < attachments.size(); i++) {
      AcmeAttachment cur_att = (AcmeAttachment) attachments.get(i);
      // Port and role are compared by identity, not name, and an unresolved attachment never
      // matches.
      if (!(cur_att instanceof AcmeUnresolvedAttachment) && (cur_att.getPort() == port)
          && (cur_att.getRole() == role)) {
        return cur_att;
      }
    }
    return null;
  }

  public AcmeEnumeration getAttachments () {
    return enumerate(attachments);
  }

  /**
   * Returns the attachments of a port or a role.
   */
  public AcmeEnumeration getAttachments (AcmeElement portOrRole) {
    AcmeEnumeration retEnum = new AcmeEnumeration();
    for (int i = 0; i < attachments.size(); i++) {
      AcmeAttachment cur_att = (AcmeAttachment) attachments.get(i);
      if ((cur_att.getPort() == portOrRole) || (cur_att.getRole() == portOrRole)) {
        retEnum.insertItem(cur_att);
      }
    }
    return retEnum;
  }

  private void removeAttachmentsOf (AcmeElement portOrRole) {
    // The matches are collected first, so removing them does not disturb a walk over the
    // attachments list.
    AcmeEnumeration atts = getAttachments(portOrRole);
    while (atts.moreItems()) {
      removeAttachment((AcmeAttachment) atts.getNextItem());
    }
  }

  /**
   * Returns the ports of all components of the system.
   */
  public AcmeEnumeration getPorts () {
    AcmeEnumeration retEnum = new AcmeEnumeration();
    for (int i = 0; i < components.size(); i++) {
      retEnum.concatenate(((AcmeComponent) components.get(i)).getPorts());
    }
    return retEnum;
  }

  /**
   * Returns the roles of all connectors of the system.
   */
  public AcmeEnumeration getRoles () {
    AcmeEnumeration retEnum = new AcmeEnumeration();
    for (int i = 0; i < connectors.size(); i++) {
      retEnum.concatenate(((AcmeConnector) connectors.get(i)).getRoles());
    }
    return retEnum;
  }

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- AcmeElement ----------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * Re-registers a renamed component, connector or group; other children go to the superclass.
   */
  public void childNameChanged (String oldName, AcmeObject obj) throws AcmeIllegalNameException {
    // Membership by reference decides which kind of child was renamed. Anything else belongs to
    // the superclass.
    if (containsRef(components, obj)) {
      renameInNamespace(oldName, ((AcmeElement) obj).getName(), "component");
    } else if (containsRef(connectors, obj)) {
      renameInNamespace(oldName, ((AcmeElement) obj).getName(), "connector");
    } else if (containsRef(groups, obj)) {
      renameInNamespace(oldName, ((AcmeElement) obj).getName(), "group");
    } else {
      super.childNameChanged(oldName, obj);
    }
  }

  /**
   * Every system declares the system base type.
   */
  public boolean declaresType (AcmeElementType type) {
    if (type == ConstantTypes.SYSTEM_BASE_TYPE) return true;
    return super.declaresType(type);
  }

  /**
   * "components", "connectors", "attachments", "groups", "ports" and "roles" (in any case) give
   * those collections. Otherwise a component, connector or group of that name is returned, then a
   * type of the families the system declares or instantiates, then what the superclass finds.
   */
  public Object lookupName (String refName, boolean bubbleUp) {
    // A null name finds nothing, and the superclass is not asked.
    if (refName == null) return null;

    // These words shadow children, in any case: a component named "Ports" can never be found here.
    if (refName.equalsIgnoreCase("components")) {
      return getComponents();
    } else if (refName.equalsIgnoreCase("connectors")) {
      return getConnectors();
    } else if (refName.equalsIgnoreCase("attachments")) {
      return getAttachments();
    } else if (refName.equalsIgnoreCase("groups")) {
      return enumerate(groups);
    } else if (refName.equalsIgnoreCase("ports")) {
      return getPorts();
    } else if (refName.equalsIgnoreCase("roles")) {
      return getRoles();
    }

    // Components, connectors and groups share one namespace, so at most one of these searches can
    // match.
    Object retObj = findByName(components, refName);
    if (retObj == null) {
      retObj = findByName(connectors, refName);
    }
    if (retObj == null) {
      retObj = findByName(groups, refName);
    }
    if (retObj == null) {
      // Declared families are searched before instantiated ones, and the first family with a type
      // of that name wins. Non-family types are skipped.
      AcmeEnumeration types = getDeclaredTypes();
      types.concatenate(getInstantiatedTypes());
      while (types.moreItems() && (retObj == null)) {
        AcmeObject cur_type = types.getNextItem();
        if (cur_type instanceof AcmeFamily) {
          retObj = ((AcmeFamily) cur_type).getType(refName);
        }
      }
    }
    if (retObj == null) {
      retObj = super.lookupName(refName, bubbleUp);
    }
    return retObj;
  }

  /**
   * Resolves the system's own type references (its families), then those of its components,
   * connectors, groups and attachments.
   */
  public void resolveTypeReferences () {
    // The system's families are resolved before the children, whose names lookupName looks up
    // through those families.
    super.resolveTypeReferences();
    AcmeEnumeration children = getStructure();
    while (children.moreItems()) {
      ((AcmeElement) children.getNextItem()).resolveTypeReferences();
    }
  }

  /**
   * The system receives the structure of each family (or prototype) it instantiates; any other
   * type is reported as a TypeInstantiationError. Then its components, connectors, groups and
   * attachments are instantiated.
   */
  public void instantiateElements () {
    // A bad type is reported and the loop goes on, so every bad instantiated type gets reported.
    for (int i = 0; i < instantiatedTypes.getSize(); i++) {
      AcmeObject cur_type = instantiatedTypes.getItemAt(i);
      if (cur_type instanceof AcmeFamily) {
        AcmeTypeManager.unifySystem((AcmeFamily) cur_type, this);
      } else if (cur_type instanceof AcmeElementProtoType) {
        AcmeTypeManager.unifyElementWithPrototype((AcmeElementProtoType) cur_type, this);
      } else {
        reportBadInstantiatedType(cur_type, "system", "family");
      }
    }

    // Children are instantiated only after the system has been unified with all its types. super
    // comes last.
    AcmeEnumeration children = getStructure();
    while (children.moreItems()) {
      ((AcmeElement) children.getNextItem()).instantiateElements();
    }
    super.instantiateElements();
  }

  /**
   * Resolves the references of the components, connectors and groups, then of the attachments
   * (an unresolved attachment replaces itself by one joining the port and role it names), then
   * those of the system's design rules and representations.
   */
  public void resolveInstanceReferences () {
    // Children go before super, and within them attachments come after the components and
    // connectors they join.
    AcmeEnumeration children = getStructure();
    while (children.moreItems()) {
      ((AcmeElement) children.getNextItem()).resolveInstanceReferences();
    }
    super.resolveInstanceReferences();
  }

  /**
   * Checks the system against its families with the type manager (reporting the causal error on
   * failure, or marking earlier errors repaired on success), then its components, connectors,
   * groups, attachments and representations. Everything is checked, so all errors get reported.
   */
  public boolean typecheck () {
    // The system's own check runs first, and its result is kept for the return value.
    boolean typechecks = AcmeTypeManager.typecheckSystem(this);
    reportTypecheck(typechecks, "System " + getName() + " does not typecheck.");
    // typecheckStructure is on the left of &&, so children are checked even when the system
    // failed. Swapping the operands would skip their errors.
    return typecheckStructure() && typechecks;
  }

  /**
   * Typechecks the components, connectors, groups, attachments and representations, all of them.
   */
  boolean typecheckStructure () {
    boolean typechecks = true;
    AcmeEnumeration children = getStructure();
    while (children.moreItems()) {
      // The call is on the left of &&, so every child is checked after a failure too.
      typechecks = ((AcmeElement) children.getNextItem()).typecheck() && typechecks;
    }
    return super.typecheck() && typechecks;
  }

  /**
   * The components, connectors, groups and attachments.
   */
  private AcmeEnumeration getStructure () {
    // The order is components, connectors, groups, then attachments, so the passes reach
    // attachments after the ports and roles they join.
    AcmeEnumeration children = enumerate(components);
    children.concatenate(enumerate(connectors));
    children.concatenate(enumerate(groups));
    children.concatenate(enumerate(attachments));
    return children;
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------------- Export ------------------------------- */
  /* ---------------------------------------------------------------------- */

  /**
   * The common children, then components, connectors, groups and attachments (these in creation
   * order, so a resolved attachment keeps the place of the declaration it replaced).
   */
  protected AcmeEnumeration getChildrenToExport () {
    AcmeEnumeration retEnum = super.getChildrenToExport();
    retEnum.concatenate(enumerate(components));
    retEnum.concatenate(enumerate(connectors));
    retEnum.concatenate(enumerate(groups));
    AcmeEnumeration atts = enumerate(attachments);
    // Only attachments are sorted. The other kinds keep their insertion order.
    atts.sortByCreationOrder();
    retEnum.concatenate(atts);
    return retEnum;
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltInstance(s, "System", getChildrenToExport(), ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltInstance(s, "System", getChildrenToExport(), ExportLanguage.ARMANI);
  }

  /**
   * Returns the element of the list with the given name, or null.
   */
  static AcmeElement findByName (List elements, String eltName) {
    // A null name matches nothing rather than throwing.
    if (eltName == null) return null;
    for (int i = 0; i < elements.size(); i++) {
      AcmeElement cur_elt = (AcmeElement) elements.get(i);
      // equals is called on eltName, so children with a null name are simply skipped.
      if (eltName.equals(cur_elt.getName())) {
        return cur_elt;
      }
    }
    return null;
  }
}
