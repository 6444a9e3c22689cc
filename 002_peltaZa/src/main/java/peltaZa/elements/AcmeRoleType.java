package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.filters.NoBaseClassesEnumFilter;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.errorManagement.ElementTypecheckError;
import peltaZa.errorManagement.TypeRefResolutionError;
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

  public AcmeRoleType (String typeName) {
    super(typeName);
  }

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
    copyCommonEltStructure(new_role_type);
    superTypes.copyItems(new_role_type.superTypes);
    return new_role_type;
  }

  /**
   * Copying a role type yields another role type, supertypes included.
   */
  public AcmeElement copy () {
    return (AcmeElement) copyType();
  }

  /**
   * Unresolved supertypes are looked up in the parent family, then in the parent design, and
   * replaced in place. A name that does not resolve, or resolves to something other than a role
   * type or prototype, is reported and stays unresolved.
   */
  public void resolveTypeReferences () {
    super.resolveTypeReferences();

    for (int i = 0; i < superTypes.getSize(); i++) {
      if (!(superTypes.getItemAt(i) instanceof AcmeUnresolvedElementType)) continue;
      AcmeUnresolvedElementType curUnresolvedType = (AcmeUnresolvedElementType) superTypes.getItemAt(i);
      String typeName = curUnresolvedType.getTypeName();
      AcmeType resolvedType = null;

      if (getParent() instanceof AcmeFamily) {
        resolvedType = ((AcmeFamily) getParent()).getType(typeName);
      } else if (getParent() instanceof AcmeDesign) {
        resolvedType = ((AcmeDesign) getParent()).getType(typeName);
      }
      if ((resolvedType == null) && (getParentDesign() != null)) {
        resolvedType = getParentDesign().getType(typeName);
      }

      String errorMsg = null;
      if (resolvedType == null) {
        errorMsg = "Unable to resolve supertype \"" + typeName + "\" of role type " + getTypeName();
      } else if (!(resolvedType instanceof AcmeRoleType) &&
                 !(resolvedType instanceof AcmeElementProtoType)) {
        errorMsg = "Role type \"" + getTypeName() + "\"'s supertype \"" + typeName +
          "\" is not a role or element type.";
      }

      if (errorMsg != null) {
        TypeRefResolutionError badTypeRefError = new TypeRefResolutionError(this, errorMsg, typeName);
        badTypeRefError.setUnresolvedRef(curUnresolvedType);
        AcmeErrorManager.errorDetected(badTypeRefError);
      } else {
        superTypes.setItemAt((AcmeObject) resolvedType, i);
      }
    }
  }

  /**
   * "self" (in any case) is this type. Otherwise the resolved supertypes are searched in list
   * order without bubbling up, and then this type's own children and ancestors.
   */
  public Object lookupName (String name, boolean bubbleUp) {
    Object retObj = null;

    if (name == null) return null;
    if (name.equalsIgnoreCase("self")) return this;

    for (int i = 0; (i < superTypes.getSize()) && (retObj == null); i++) {
      AcmeElementType curSuperType = (AcmeElementType) superTypes.getItemAt(i);
      if (!(curSuperType instanceof AcmeUnresolvedElementType)) {
        retObj = curSuperType.lookupName(name, false);
      }
    }
    if (retObj == null) {
      retObj = super.lookupName(name, bubbleUp);
    }
    return retObj;
  }

  /**
   * Same reporting as AcmeRole.typecheck, against the role-type rules.
   */
  public boolean typecheck () {
    if (AcmeTypeManager.typecheckRoleType(this)) {
      AcmeErrorManager.errorRepaired(this);
      return true;
    }
    AcmeError eltTypeError = AcmeTypeManager.typecheckingErrorStack.popCausalError();
    if (eltTypeError == null) {
      eltTypeError = new ElementTypecheckError(this, "Role Type " + getTypeName() + " does not typecheck.", this);
    }
    AcmeErrorManager.errorDetected(eltTypeError);
    return false;
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Role Type", getChildrenToExport(), ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Role Type", getChildrenToExport(), ExportLanguage.ARMANI);
  }

  /**
   * Example: "Role Type T extends A, B". Base classes are filtered out, so a type with only base
   * supertypes has no "extends".
   */
  public String getTypeSignature () {
    StringBuffer buf = new StringBuffer("Role Type " + getTypeName());
    AcmeEnumeration superTypesEnum = getSuperTypes().enumerate(new NoBaseClassesEnumFilter());
    String sep = " extends ";
    while (superTypesEnum.moreItems()) {
      buf.append(sep + ((AcmeElementType) superTypesEnum.getNextItem()).getTypeName());
      sep = ", ";
    }
    return buf.toString();
  }
}
