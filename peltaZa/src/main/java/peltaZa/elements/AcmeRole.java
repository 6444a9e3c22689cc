package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;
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
    // The type is only recorded as declared. Its structure is applied later by
    // instantiateElements.
    addDeclaredType(type);
  }

  /**
   * The copy has the same name and common element structure, and no parent.
   */
  public AcmeElement copy () {
    AcmeRole new_role = new AcmeRole(getName());
    // The copy has no parent until a connector adds it.
    copyCommonEltStructure(new_role);
    return new_role;
  }

  /**
   * Every role declares the role base type, whatever its declared type list holds.
   */
  public boolean declaresType (AcmeElementType type) {
    // The check is by identity, so the base type does not need to be in the declared list.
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
   * The role receives the structure of each instantiated role type or prototype. Any other type
   * is reported as a TypeInstantiationError and the loop goes on.
   */
  public void instantiateElements () {
    // A type that does not fit is reported, and the remaining types are still unified.
    for (int i = 0; i < instantiatedTypes.getSize(); i++) {
      AcmeObject curType = instantiatedTypes.getItemAt(i);
      if (curType instanceof AcmeRoleType) {
        AcmeTypeManager.unifyRole((AcmeRoleType) curType, this);
      } else if (curType instanceof AcmeElementProtoType) {
        AcmeTypeManager.unifyElementWithPrototype((AcmeElementProtoType) curType, this);
      } else {
        reportBadInstantiatedType(curType, "role", "role type");
      }
    }
    // The inherited step runs after every type has been unified.
    super.instantiateElements();
  }

  /**
   * On success, earlier errors for this role are marked repaired. On failure the causal error left
   * by the type manager is reported, or a generic error if there is none.
   */
  public boolean typecheck () {
    // The message is used only when the type manager left no causal error.
    return reportTypecheck(AcmeTypeManager.typecheckRole(this), "Role " + getName() + " does not typecheck.");
  }
}
