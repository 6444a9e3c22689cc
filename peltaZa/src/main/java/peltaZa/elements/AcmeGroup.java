package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A group: a named set of elements of a system (components, connectors, ports, roles ...). The
 * group is held by the system (AcmeSystem.addGroup); its members stay children of their own
 * parents.
 */
public class AcmeGroup extends AcmeElement {

  /**
   * The members in the order they were added, each once. A member may be an
   * AcmeUnresolvedElement holding a dotted path below the group's system until
   * resolveInstanceReferences() replaces it.
   */
  protected List members = new ArrayList();

  public AcmeGroup (String name) {
    super(name);
  }

  /**
   * Adds an element to the group; an element already in it is ignored. The member's parent is not
   * changed.
   */
  public void addMember (AcmeElement member) {
    // An element already in the group is skipped, so each member appears once and keeps its first
    // position.
    if (!containsRef(members, member)) {
      members.add(member);
    }
  }

  /**
   * Does nothing if the element is not a member.
   */
  public void removeMember (AcmeElement member) {
    removeRef(members, member);
  }

  /**
   * Returns a snapshot of the members, in order.
   */
  public AcmeEnumeration getMembers () {
    return enumerate(members);
  }

  /**
   * Records the new parent system. Members that are not elements of that system, e.g. after
   * copy(), are replaced by the elements at the same path in it (a component "c", a port "c.p"),
   * where there are such elements.
   */
  public void setParent (AcmeElement parent) {
    super.setParent(parent);
    // Detaching from a system leaves the members as they are. There is no system to look them up
    // in.
    if (parent == null) return;
    for (int i = 0; i < members.size(); i++) {
      AcmeElement cur_member = (AcmeElement) members.get(i);
      // Unresolved members are left for resolveInstanceReferences. Members already under the new
      // system are kept.
      if (!(cur_member instanceof AcmeUnresolvedElement) && !isBelow(cur_member, parent)) {
        AcmeElement found = findBelow(parent, pathInSystem(cur_member));
        // If no element has that path, or the element found is already a member, the old member
        // stays. This keeps the list free of duplicates.
        if ((found != null) && !containsRef(members, found)) {
          members.set(i, found);
        }
      }
    }
  }

  private static boolean isBelow (AcmeElement elt, AcmeElement root) {
    // The walk starts at the element's parent, so a root never counts as below itself.
    for (AcmeElement cur = elt.getParent(); cur != null; cur = cur.getParent()) {
      if (cur == root) return true;
    }
    return false;
  }

  /**
   * The dotted path of a member below its system, e.g. "c.p" for port p of component c. An
   * unresolved member already holds its path as its name.
   */
  private static String pathInSystem (AcmeElement elt) {
    if (elt instanceof AcmeUnresolvedElement) return elt.getName();
    StringBuffer path = new StringBuffer(elt.getName());
    // The walk stops before the first AcmeSystem ancestor, so the system's name is not in the
    // path. Port p of component c in system s gives "c.p".
    for (AcmeElement cur = elt.getParent(); (cur != null) && !(cur instanceof AcmeSystem);
         cur = cur.getParent()) {
      path.insert(0, cur.getName() + ".");
    }
    return path.toString();
  }

  /**
   * The copy has the same name, members and common element structure, and no parent. Adding it to
   * another system re-finds its members there (see setParent).
   */
  public AcmeElement copy () {
    AcmeGroup new_group = new AcmeGroup(getName());
    // The copy shares the same member objects. They still belong to the old system until setParent
    // re-finds them.
    new_group.members.addAll(members);
    copyCommonEltStructure(new_group);
    return new_group;
  }

  /**
   * "members" (in any case) gives the members; otherwise a member of that name, then what the
   * superclass finds.
   */
  public Object lookupName (String refName, boolean bubbleUp) {
    if (refName == null) return null;
    if (refName.equalsIgnoreCase("members")) {
      return getMembers();
    }
    // Names are matched exactly, unlike "members" above. If two members share a name, the first
    // one wins.
    for (int i = 0; i < members.size(); i++) {
      AcmeElement cur_member = (AcmeElement) members.get(i);
      if (refName.equals(cur_member.getName())) {
        return cur_member;
      }
    }
    return super.lookupName(refName, bubbleUp);
  }

  /**
   * Replaces unresolved members by the elements their paths name in the group's system (a
   * member named twice is kept once). A path that does not resolve is reported by
   * AcmeUnresolvedElement and the member stays unresolved.
   */
  public void resolveInstanceReferences () {
    super.resolveInstanceReferences();
    // Without a parent there is no system to resolve paths in, so the members stay unresolved.
    if (getParent() == null) return;
    // The loop walks backwards so that remove(i) only shifts entries already visited. Two
    // unresolved "c" entries end up as one resolved c, at the later position.
    for (int i = members.size() - 1; i >= 0; i--) {
      if (members.get(i) instanceof AcmeUnresolvedElement) {
        AcmeUnresolvedElement cur_member = (AcmeUnresolvedElement) members.get(i);
        // Attaching the unresolved member to the system lets it look up its path there.
        cur_member.setParent(getParent());
        AcmeElement resolved = cur_member.getResolvedInstanceReference();
        if (resolved == null) continue;
        if (containsRef(members, resolved)) {
          members.remove(i);
        } else {
          members.set(i, resolved);
        }
      }
    }
  }

  /**
   * The group receives the structure of each instantiated group type or prototype. Any other type
   * is reported as a TypeInstantiationError and the loop goes on.
   */
  public void instantiateElements () {
    for (int i = 0; i < instantiatedTypes.getSize(); i++) {
      AcmeObject curType = instantiatedTypes.getItemAt(i);
      if (curType instanceof AcmeGroupType) {
        AcmeTypeManager.unifyGroup((AcmeGroupType) curType, this);
      } else if (curType instanceof AcmeElementProtoType) {
        AcmeTypeManager.unifyElementWithPrototype((AcmeElementProtoType) curType, this);
      } else {
        reportBadInstantiatedType(curType, "group", "group type");
      }
    }
    // This runs after the group's own types have been unified.
    super.instantiateElements();
  }

  /**
   * On success, earlier errors for this group are marked repaired. On failure the causal error
   * left by the type manager is reported, or a generic error if there is none.
   */
  public boolean typecheck () {
    return reportTypecheck(AcmeTypeManager.typecheckGroup(this), "Group " + getName() + " does not typecheck.");
  }

  /**
   * The common children, then the members as one "Members { ... };" line when there are any.
   */
  protected AcmeEnumeration getChildrenToExport () {
    AcmeEnumeration retEnum = super.getChildrenToExport();
    // An empty group writes no Members line.
    if (!members.isEmpty()) {
      AcmeEnumeration membersLine = new AcmeEnumeration(1);
      membersLine.insertItem(new MembersExport(this));
      retEnum.concatenate(membersLine);
    }
    return retEnum;
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltInstance(s, "Group", getChildrenToExport(), ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltInstance(s, "Group", getChildrenToExport(), ExportLanguage.ARMANI);
  }

  /**
   * Writes a group's members among its children: "Members { c1, c2.p };", each member as its
   * dotted path below the group's system.
   */
  private static class MembersExport extends AcmeObject {

    private final AcmeGroup group;

    MembersExport (AcmeGroup group) {
      this.group = group;
    }

    public void exportAcme (AcmeOutputStream s) throws IOException {
      StringBuffer line = new StringBuffer("Members { ");
      for (int i = 0; i < group.members.size(); i++) {
        // Members are separated by ", ", e.g. "Members { c1, c2.p };".
        if (i > 0) line.append(", ");
        line.append(pathInSystem((AcmeElement) group.members.get(i)));
      }
      line.append(" };");
      s.writeln(line.toString());
    }
  }
}
