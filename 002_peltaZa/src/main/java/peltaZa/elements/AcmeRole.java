package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.errorManagement.ElementTypecheckError;
import peltaZa.errorManagement.TypeInstantiationError;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;

/**
 * A role: an interaction point of a connector. Its parent is the owning connector, which keeps
 * it by name (see AcmeConnector.addRole).
 */
public class AcmeRole extends AcmeElement {

  public AcmeRole (String name) {
    super(name);
  }

  public AcmeRole (String name, AcmeRoleType type) {
    super(name);
    addDeclaredType(type);
  }

  /**
   * The copy has the same name and common element structure, and no parent.
   */
  public AcmeElement copy () {
    AcmeRole new_role = new AcmeRole(getName());
    copyCommonEltStructure(new_role);
    return new_role;
  }

  /**
   * Each declared role type or prototype of this role becomes a supertype of the new type; other
   * declared types are dropped.
   */
  public AcmeElementType copyAsPrototype (String newTypeName) {
    AcmeRoleType new_role_type = new AcmeRoleType(newTypeName);
    copyCommonEltStructure(new_role_type);
    // Set after the copy, so the result is named newTypeName.
    new_role_type.name = newTypeName;

    AcmeEnumeration e = getDeclaredTypes();
    while (e.moreItems()) {
      AcmeObject curType = e.getNextItem();
      if ((curType instanceof AcmeRoleType) || (curType instanceof AcmeElementProtoType)) {
        new_role_type.addSuperType((AcmeElementType) curType);
      }
    }
    return new_role_type;
  }

  /**
   * Every role declares the role base type, whatever its declared type list holds.
   */
  public boolean declaresType (AcmeElementType type) {
    if (type == ConstantTypes.ROLE_BASE_TYPE) return true;
    return super.declaresType(type);
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltInstance(s, "Role", getChildrenToExport(), ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltInstance(s, "Role", getChildrenToExport(), ExportLanguage.ARMANI);
  }

  /**
   * Example: "Role r : T1, T2", or "Role r" when the role declares no types.
   */
  public String getTypeSignature () {
    StringBuffer buf = new StringBuffer("Role " + getName());
    AcmeEnumeration typeEnum = getDeclaredTypes();
    String sep = " : ";
    while (typeEnum.moreItems()) {
      buf.append(sep + ((AcmeElementType) typeEnum.getNextItem()).getTypeName());
      sep = ", ";
    }
    return buf.toString();
  }

  /**
   * The role receives the structure of each instantiated role type or prototype. Any other type
   * is reported as a TypeInstantiationError and the loop goes on.
   */
  public void instantiateElements () {
    for (int i = 0; i < instantiatedTypes.getSize(); i++) {
      AcmeObject curType = instantiatedTypes.getItemAt(i);
      if (curType instanceof AcmeRoleType) {
        AcmeTypeManager.unifyRole((AcmeRoleType) curType, this);
      } else if (curType instanceof AcmeElementProtoType) {
        AcmeTypeManager.unifyElementWithPrototype((AcmeElementProtoType) curType, this);
      } else if (curType instanceof AcmeType) {
        String errorMsg = (curType instanceof AcmeUnresolvedElementType)
          ? "Instantiation Error.  Unable to instantiate unresolved element type: " +
            ((AcmeType) curType).getTypeName() + " in role: " + getName()
          : "Instantiation Error.  Type: " + ((AcmeType) curType).getTypeName() +
            " is not a role type.  Therefore it can not be used to instantiate role: " + getName();
        AcmeErrorManager.errorDetected(new TypeInstantiationError(this, errorMsg, (AcmeType) curType));
      } else {
        AcmeErrorManager.errorDetected(new TypeInstantiationError(this,
          "Instantiation Error.  Attempted to instantiate a completely unrecognizable type in role: " + getName()));
      }
    }
    super.instantiateElements();
  }

  /**
   * On success, earlier errors for this role are marked repaired. On failure the causal error left
   * by the type manager is reported, or a generic error if there is none.
   */
  public boolean typecheck () {
    if (AcmeTypeManager.typecheckRole(this)) {
      AcmeErrorManager.errorRepaired(this);
      return true;
    }
    AcmeError eltTypeError = AcmeTypeManager.typecheckingErrorStack.popCausalError();
    if (eltTypeError == null) {
      eltTypeError = new ElementTypecheckError(this, "Role " + getName() + " does not typecheck.", this);
    }
    AcmeErrorManager.errorDetected(eltTypeError);
    return false;
  }
}
