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
 * A role type is a role (it has the common element structure, e.g. properties) plus an ordered
 * list of supertypes. A role instantiating it receives its properties.
 */
public class AcmeRoleType extends AcmeRole implements AcmeElementType {

  /**
   * Holds only role types, prototypes and unresolved element types, as filtered by addSuperType.
   * resolveTypeReferences replaces unresolved entries in place.
   */
  protected AcmeVector superTypes = new AcmeVector();

  /**
   * Being a subclass of AcmeRole, a role type also declares ROLE_BASE_TYPE and inherits
   * instantiateElements.
   */
  public AcmeRoleType (String typeName) {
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
   * Only role types, unresolved types and prototypes are accepted; any other type is ignored.
   */
  public void addSuperType (AcmeElementType superType) {
    if ((superType instanceof AcmeRoleType) ||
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
   * Copies the name, common structure and supertype list.
   */
  public AcmeElementType copyType () {
    AcmeRoleType new_role_type = new AcmeRoleType(getTypeName());
    // Unlike AcmeGroupType, there are no members to copy.
    copyCommonEltStructure(new_role_type);
    // The new type gets the same supertype objects, in the same order.
    superTypes.copyItems(new_role_type.superTypes);
    return new_role_type;
  }

  /**
   * Copying a role type yields another role type, supertypes included.
   */
  public AcmeElement copy () {
    // This override keeps copy() from returning a plain AcmeRole, which would drop the supertypes.
    return (AcmeElement) copyType();
  }

  /**
   * Resolves the common references, then the supertypes (see AcmeElement.resolveSuperTypes).
   */
  public void resolveTypeReferences () {
    super.resolveTypeReferences();
    // Runs after the inherited step. The class and kind name passed here are specific to role
    // types.
    resolveSuperTypes(AcmeRoleType.class, "role");
  }

  /**
   * "self" and the members of the supertypes first (see AcmeElement.lookupInSuperTypes), then
   * this type's own children and ancestors.
   */
  public Object lookupName (String name, boolean bubbleUp) {
    // Supertypes are searched first. A name found there hides a child of this type with the same
    // name.
    Object retObj = lookupInSuperTypes(name);
    return (retObj != null) ? retObj : super.lookupName(name, bubbleUp);
  }

  /**
   * Same reporting as AcmeRole.typecheck, against the role-type rules.
   */
  public boolean typecheck () {
    return reportTypecheck(AcmeTypeManager.typecheckRoleType(this),
                           "Role Type " + getTypeName() + " does not typecheck.");
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Role Type", getChildrenToExport(), ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Role Type", getChildrenToExport(), ExportLanguage.ARMANI);
  }
}
