/*
 * Defines a component type as a component whose name is its type name and which adds an ordered
 * list of supertypes. The list holds component types, prototypes or unresolved placeholders.
 * resolveTypeReferences replaces each placeholder in place, looking first in the parent family and
 * then in the design. lookupName consults the supertypes before the component's own lookup. Type
 * checking and export mirror the instance versions, using the type-level type manager check and
 * exportEltType.
 */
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
 * This class is the superclass for all of the different component types an 
 * architect can define.
 *
 */ 

public class AcmeComponentType extends AcmeComponent implements AcmeElementType {

  /**
	 * This Vector contains all of the inherited or supertypes for 
	 * this component type.
	 *
	 */   
  protected AcmeVector superTypes = new AcmeVector();

  public AcmeComponentType (String typeName) {
    // Uses the two-argument superclass constructor with no declared type.
    super(typeName, null);
  }
	
	public String getTypeName () {
		return getName();
	}
	
	/**
	 * Renaming the type renames the underlying element, so the usual name-change rules apply.
	 */
	public void setTypeName (String typeName) throws AcmeIllegalNameException {
		setName(typeName);
	}
	
	public void addSuperType(AcmeElementType superType) {
		// Only component types, unresolved placeholders and prototypes are kept. Any other element
		// type is silently ignored.
		if (superType instanceof AcmeComponentType) {
			superTypes.addItem((AcmeObject) superType);
		} else if (superType instanceof AcmeUnresolvedElementType) {
			superTypes.addItem((AcmeObject) superType);
		} else if (superType instanceof AcmeElementProtoType) {
			superTypes.addItem((AcmeObject) superType);
		}
	}
	
	public void removeSuperType(AcmeElementType superType) {
		superTypes.removeItem((AcmeObject) superType);
	}
	
	public AcmeVector getSuperTypes() {
		return superTypes;
	}
  
  public AcmeElementType copyType() {
    AcmeComponentType new_comp_type = new AcmeComponentType(getTypeName());
    copyPorts(new_comp_type);
    copyCommonEltStructure(new_comp_type);
    // The new type gets this type's supertypes in the same order, including any still-unresolved
    // placeholders.
    superTypes.copyItems(new_comp_type.superTypes);
    
    return new_comp_type;
  }
	
	public void resolveTypeReferences () {
		super.resolveTypeReferences();
		
		AcmeElementType curType=null;
		AcmeType resolvedType=null;
		
		for (int i=0; i<superTypes.getSize(); i++) {
			curType = (AcmeElementType) superTypes.getItemAt(i);
			if (curType instanceof AcmeUnresolvedElementType) {
				AcmeUnresolvedElementType curUnresolvedType = (AcmeUnresolvedElementType) curType;
				resolvedType = null;
				
				// Lookup order is the parent family first. If the parent is itself a design, the
				// design's answer replaces the family result. Otherwise the parent design is
				// consulted only when the family found nothing.
				if (getParent() instanceof AcmeFamily) {
					resolvedType = ((AcmeFamily) getParent()).getType(curUnresolvedType.getTypeName());
				}
        
        if (getParent() instanceof AcmeDesign) {
		  		resolvedType = ((AcmeDesign) getParent()).getType(curUnresolvedType.getTypeName());
        } else if (resolvedType == null) {
					if (getParentDesign() != null) {
						resolvedType = getParentDesign().getType(curUnresolvedType.getTypeName());
          }
        }
				
        // An unresolved name or a resolved type of the wrong kind is reported with the placeholder
        // attached. The placeholder is then left in the list.
        if (resolvedType == null) {
          String errorMsg = "Unable to resolve supertype \"" + curUnresolvedType.getTypeName() +
            "\" of component type " + getTypeName();
          TypeRefResolutionError badTypeRefError = new TypeRefResolutionError (this, errorMsg, curUnresolvedType.getTypeName());
          badTypeRefError.setUnresolvedRef(curUnresolvedType);
          AcmeErrorManager.errorDetected(badTypeRefError);
        } else if (!(resolvedType instanceof AcmeComponentType) &&
                   !(resolvedType instanceof AcmeElementProtoType)) {
          String errorMsg = "Component type \"" + getTypeName() + "\"'s supertype \"" +
            curUnresolvedType.getTypeName() + "\" is not a component or element type.";
          TypeRefResolutionError badTypeRefError = new TypeRefResolutionError (this, errorMsg, curUnresolvedType.getTypeName());
          badTypeRefError.setUnresolvedRef(curUnresolvedType);
          AcmeErrorManager.errorDetected(badTypeRefError);
          resolvedType = null;
        }
        
        if (resolvedType != null) {
					// Replacing the placeholder at the same index keeps the supertype order, which
					// lookupName and getTypeSignature depend on.
					superTypes.setItemAt((AcmeObject) resolvedType, i);
				}
			}
		}
  }
	
  public Object lookupName(String name, boolean bubbleUp) {
    Object retObj=null;
		AcmeElementType curSuperType;
		
    if (name==null) return null;
    
    // "self" matches case-insensitively and returns the type itself before any other lookup.
    if (name.equalsIgnoreCase("self")) {
      return this;
    } 
		
		// Supertypes are searched in list order without bubbling up, and the first hit wins.
		// Unresolved placeholders are skipped. Only when no supertype answers does the component
		// lookup (reserved names, ports, then inherited) run.
		for (int i=0; (i < superTypes.getSize()) && (retObj == null); i++) {
			curSuperType = (AcmeElementType) superTypes.getItemAt(i);
			
			if (!(curSuperType instanceof AcmeUnresolvedElementType)) {
      	retObj = curSuperType.lookupName(name, false);
      }
		}
    
		if (retObj == null) {
      retObj = super.lookupName(name, bubbleUp);
    }    

    return retObj;
  }

  public boolean typecheck () {
    boolean typechecks = AcmeTypeManager.typecheckComponentType(this);
    AcmeError eltTypeError;
		
    if (typechecks) {
      AcmeErrorManager.errorRepaired(this);
      return true;
    } else {
      // On failure, the type manager's most causal error is preferred over the generic message.
      eltTypeError = AcmeTypeManager.typecheckingErrorStack.popCausalError();
      if (eltTypeError != null) {
        AcmeErrorManager.errorDetected(eltTypeError);
        return false;
      } else {
        // Fire generic error message.
			
        AcmeErrorManager.errorDetected (new ElementTypecheckError (this,
                                                                   "Component Type " +getTypeName() + " does not typecheck.",
                                                                   this));
        
        return false;
      }
    }
  }
	
	
  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
		exportEltType (s, "Component Type", getChildrenToExport(), ExportLanguage.ACME);
	}
	 	
	public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
		exportEltType (s, "Component Type", getChildrenToExport(), ExportLanguage.ARMANI);
	}

	/**
	 * Builds text such as "Component Type T extends A, B", leaving out supertypes that the
	 * base-class filter removes. With no remaining supertypes, only "Component Type T" is
	 * returned.
	 */
	public String getTypeSignature() {
		StringBuffer buf = new StringBuffer ("Component Type " + getTypeName());
				
		// Append all supertypes, skipping base classes.
		
		AcmeEnumeration superTypesEnum = getSuperTypes().enumerate(new NoBaseClassesEnumFilter());
		if (superTypesEnum.moreItems()) {
			AcmeElementType eltType = (AcmeElementType) superTypesEnum.getNextItem();
			buf.append(" extends " + eltType.getTypeName());
		}
						
		while (superTypesEnum.moreItems()) {
			AcmeElementType eltType = (AcmeElementType) superTypesEnum.getNextItem();
			buf.append(", " + eltType.getTypeName());
		}
 
		return buf.toString();
	}
	
  public void edit () {
    return;
  }
	
}
