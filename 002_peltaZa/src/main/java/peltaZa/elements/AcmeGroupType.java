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
    new_group_type.members.addAll(members);
    copyCommonEltStructure(new_group_type);
    superTypes.copyItems(new_group_type.superTypes);
    return new_group_type;
  }

  /**
   * Copying a group type yields another group type, supertypes included.
   */
  public AcmeElement copy () {
    return (AcmeElement) copyType();
  }

  /**
   * Unresolved supertypes are looked up in the parent family, then in the parent design, and
   * replaced in place. A name that does not resolve, or resolves to something other than a group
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
        errorMsg = "Unable to resolve supertype \"" + typeName + "\" of group type " + getTypeName();
      } else if (!(resolvedType instanceof AcmeGroupType) &&
                 !(resolvedType instanceof AcmeElementProtoType)) {
        errorMsg = "Group type \"" + getTypeName() + "\"'s supertype \"" + typeName +
          "\" is not a group or element type.";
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
   * Same reporting as AcmeGroup.typecheck, against the group-type rules.
   */
  public boolean typecheck () {
    if (AcmeTypeManager.typecheckGroupType(this)) {
      AcmeErrorManager.errorRepaired(this);
      return true;
    }
    AcmeError eltTypeError = AcmeTypeManager.typecheckingErrorStack.popCausalError();
    if (eltTypeError == null) {
      eltTypeError = new ElementTypecheckError(this, "Group Type " + getTypeName() + " does not typecheck.", this);
    }
    AcmeErrorManager.errorDetected(eltTypeError);
    return false;
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Group Type", getChildrenToExport(), ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Group Type", getChildrenToExport(), ExportLanguage.ARMANI);
  }

  /**
   * Example: "Group Type T extends A, B". Base classes are filtered out, so a type with only base
   * supertypes has no "extends".
   */
  public String getTypeSignature () {
    StringBuffer buf = new StringBuffer("Group Type " + getTypeName());
    AcmeEnumeration superTypesEnum = getSuperTypes().enumerate(new NoBaseClassesEnumFilter());
    String sep = " extends ";
    while (superTypesEnum.moreItems()) {
      buf.append(sep + ((AcmeElementType) superTypesEnum.getNextItem()).getTypeName());
      sep = ", ";
    }
    return buf.toString();
  }
}
