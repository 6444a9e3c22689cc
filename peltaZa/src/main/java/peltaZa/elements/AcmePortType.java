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
 * A port type is a port (it has the common element structure, e.g. properties) plus an ordered
 * list of supertypes. A port instantiating it receives its properties.
 */
public class AcmePortType extends AcmePort implements AcmeElementType {

  /**
   * Holds only port types, prototypes and unresolved element types, as filtered by addSuperType.
   * resolveTypeReferences replaces unresolved entries in place.
   */
  protected AcmeVector superTypes = new AcmeVector();

  /**
   * Being a subclass of AcmePort, a port type also declares PORT_BASE_TYPE and inherits
   * instantiateElements.
   */
  public AcmePortType (String typeName) {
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
   * Only port types, unresolved types and prototypes are accepted; any other type is ignored.
   */
  public void addSuperType (AcmeElementType superType) {
    if ((superType instanceof AcmePortType) ||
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
    AcmePortType new_port_type = new AcmePortType(getTypeName());
    // Unlike AcmeGroupType, there are no members to copy.
    copyCommonEltStructure(new_port_type);
    // The new type gets the same supertype objects, in the same order.
    superTypes.copyItems(new_port_type.superTypes);
    return new_port_type;
  }

  /**
   * Copying a port type yields another port type, supertypes included.
   */
  public AcmeElement copy () {
    // This override keeps copy() from returning a plain AcmePort, which would drop the supertypes.
    return (AcmeElement) copyType();
  }

  /**
   * Resolves the common references, then the supertypes (see AcmeElement.resolveSuperTypes).
   */
  public void resolveTypeReferences () {
    super.resolveTypeReferences();
    // Runs after the inherited step. The class and kind name passed here are specific to port
    // types.
    resolveSuperTypes(AcmePortType.class, "port");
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
   * Same reporting as AcmePort.typecheck, against the port-type rules.
   */
  public boolean typecheck () {
    return reportTypecheck(AcmeTypeManager.typecheckPortType(this),
                           "Port Type " + getTypeName() + " does not typecheck.");
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Port Type", getChildrenToExport(), ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    exportEltType(s, "Port Type", getChildrenToExport(), ExportLanguage.ARMANI);
  }
}
