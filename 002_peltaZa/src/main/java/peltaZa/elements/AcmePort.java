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
 * A port: an interaction point of a component. Its parent is the owning component, which keeps
 * it by name (see AcmeComponent.addPort).
 */
public class AcmePort extends AcmeElement {

  public AcmePort (String name) {
    super(name);
  }

  public AcmePort (String name, AcmePortType type) {
    super(name);
    addDeclaredType(type);
  }

  /**
   * The copy has the same name and common element structure, and no parent.
   */
  public AcmeElement copy () {
    AcmePort new_port = new AcmePort(getName());
    copyCommonEltStructure(new_port);
    return new_port;
  }

  /**
   * Each declared port type or prototype of this port becomes a supertype of the new type; other
   * declared types are dropped.
   */
  public AcmeElementType copyAsPrototype (String newTypeName) {
    AcmePortType new_port_type = new AcmePortType(newTypeName);
    copyCommonEltStructure(new_port_type);
    // Set after the copy, so the result is named newTypeName.
    new_port_type.name = newTypeName;

    AcmeEnumeration e = getDeclaredTypes();
    while (e.moreItems()) {
      AcmeObject curType = e.getNextItem();
      if ((curType instanceof AcmePortType) || (curType instanceof AcmeElementProtoType)) {
        new_port_type.addSuperType((AcmeElementType) curType);
      }
    }
    return new_port_type;
  }

  /**
   * Every port declares the port base type, whatever its declared type list holds.
   */
  public boolean declaresType (AcmeElementType type) {
    if (type == ConstantTypes.PORT_BASE_TYPE) return true;
    return super.declaresType(type);
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltInstance(s, "Port", getChildrenToExport(), ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltInstance(s, "Port", getChildrenToExport(), ExportLanguage.ARMANI);
  }

  /**
   * Example: "Port p : T1, T2", or "Port p" when the port declares no types.
   */
  public String getTypeSignature () {
    StringBuffer buf = new StringBuffer("Port " + getName());
    AcmeEnumeration typeEnum = getDeclaredTypes();
    String sep = " : ";
    while (typeEnum.moreItems()) {
      buf.append(sep + ((AcmeElementType) typeEnum.getNextItem()).getTypeName());
      sep = ", ";
    }
    return buf.toString();
  }

  /**
   * The port receives the structure of each instantiated port type or prototype. Any other type
   * is reported as a TypeInstantiationError and the loop goes on.
   */
  public void instantiateElements () {
    for (int i = 0; i < instantiatedTypes.getSize(); i++) {
      AcmeObject curType = instantiatedTypes.getItemAt(i);
      if (curType instanceof AcmePortType) {
        AcmeTypeManager.unifyPort((AcmePortType) curType, this);
      } else if (curType instanceof AcmeElementProtoType) {
        AcmeTypeManager.unifyElementWithPrototype((AcmeElementProtoType) curType, this);
      } else if (curType instanceof AcmeType) {
        String errorMsg = (curType instanceof AcmeUnresolvedElementType)
          ? "Instantiation Error.  Unable to instantiate unresolved element type: " +
            ((AcmeType) curType).getTypeName() + " in port: " + getName()
          : "Instantiation Error.  Type: " + ((AcmeType) curType).getTypeName() +
            " is not a port type.  Therefore it can not be used to instantiate port: " + getName();
        AcmeErrorManager.errorDetected(new TypeInstantiationError(this, errorMsg, (AcmeType) curType));
      } else {
        AcmeErrorManager.errorDetected(new TypeInstantiationError(this,
          "Instantiation Error.  Attempted to instantiate a completely unrecognizable type in port: " + getName()));
      }
    }
    super.instantiateElements();
  }

  /**
   * On success, earlier errors for this port are marked repaired. On failure the causal error left
   * by the type manager is reported, or a generic error if there is none.
   */
  public boolean typecheck () {
    if (AcmeTypeManager.typecheckPort(this)) {
      AcmeErrorManager.errorRepaired(this);
      return true;
    }
    AcmeError eltTypeError = AcmeTypeManager.typecheckingErrorStack.popCausalError();
    if (eltTypeError == null) {
      eltTypeError = new ElementTypecheckError(this, "Port " + getName() + " does not typecheck.", this);
    }
    AcmeErrorManager.errorDetected(eltTypeError);
    return false;
  }
}
