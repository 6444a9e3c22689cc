package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;

/**
 * A group type is a group (it has members and the common element structure, e.g. properties) plus
 * an ordered list of supertypes. A group instantiating it receives its properties.
 */
public class AcmeGroupType extends AcmeGroup implements AcmeElementType {

  /**
   * Holds only group types, prototypes and unresolved element types, as filtered by addSuperType.
   * resolveTypeReferences replaces unresolved entries in place.
   */
  protected AcmeVector superTypes = new AcmeVector();

  public AcmeGroupType (String typeName) {
    super(typeName);
  }

  /**
   * The type name is the element name, so setTypeName renames the element.
   */
  public String getTypeName () {
    return getName();
  }

  public void setTypeName (String typeName) throws AcmeIllegalNameException {
    setName(typeName);
  }

  /**
   * Only group types, unresolved types and prototypes are accepted; any other type is ignored.
   */
  public void addSuperType (AcmeElementType superType) {
    if ((superType instanceof AcmeGroupType) ||
        (superType instanceof AcmeUnresolvedElementType) ||
        (superType instanceof AcmeElementProtoType)) {
      // Adding a type twice is not checked here.
      superTypes.addItem((AcmeObject) superType);
    }
  }

  public void removeSuperType (AcmeElementType superType) {
    superTypes.removeItem((AcmeObject) superType);
  }

  /**
   * Returns the field itself, so changes made through it affect this type.
   */
  public AcmeVector getSuperTypes () {
    return superTypes;
  }

  /**
   * Copies the name, members, common structure and supertype list.
   */
  public AcmeElementType copyType () {
    AcmeGroupType new_group_type = new AcmeGroupType(getTypeName());
    // Members are shared, not copied, as in AcmeGroup.copy.
    new_group_type.members.addAll(members);
    copyCommonEltStructure(new_group_type);
    // The new type gets the same supertype objects, in the same order.
    superTypes.copyItems(new_group_type.superTypes);
    return new_group_type;
  }

  /**
   * Copying a group type yields another group type, supertypes included.
   */
  public AcmeElement copy () {
    // This override keeps copy() from returning a plain AcmeGroup, which would drop the
    // supertypes.
    return (AcmeElement) copyType();
  }

  /**
   * Resolves the common references, then the supertypes (see AcmeElement.resolveSuperTypes).
   */
  public void resolveTypeReferences () {
    super.resolveTypeReferences();
    // Runs after the inherited step. The class and kind name passed here are specific to group
    // types.
    resolveSuperTypes(AcmeGroupType.class, "group");
  }

  /**
   * "self" and the members of the supertypes first (see AcmeElement.lookupInSuperTypes), then
   * this type's own children and ancestors.
   */
  public Object lookupName (String name, boolean bubbleUp) {
    // Supertypes are searched first. A name found there hides a member or child of this type with
    // the same name, including the "members" keyword.
    Object retObj = lookupInSuperTypes(name);
    return (retObj != null) ? retObj : super.lookupName(name, bubbleUp);
  }

  /**
   * Same reporting as AcmeGroup.typecheck, against the group-type rules.
   */
  public boolean typecheck () {
    return reportTypecheck(AcmeTypeManager.typecheckGroupType(this),
                           "Group Type " + getTypeName() + " does not typecheck.");
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Group Type", getChildrenToExport(), ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Group Type", getChildrenToExport(), ExportLanguage.ARMANI);
  }
}
