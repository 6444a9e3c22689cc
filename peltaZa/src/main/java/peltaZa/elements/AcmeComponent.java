/*
 * Models a component instance whose ports live in a name-indexed map and whose names share the
 * inherited element namespace, so ports and other named children cannot collide. Adding, renaming
 * and removing ports keep three things in step: the map, the namespace and each port's parent
 * link. Removing a port also clears its attachments in the enclosing system and its bindings in
 * this component's representations. Copying, name lookup, export, type resolution, instance
 * resolution and instantiation each handle this component first and then the ports. Type checking
 * goes to the type manager, and its outcome is reported to the error manager.
 */
package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeMap;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeDuplicateNameException;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.exceptions.AcmeKeywordNameException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.globals.LanguageConfig;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.errorManagement.ElementTypecheckError;
import peltaZa.errorManagement.TypeInstantiationError;
import peltaZa.representations.AcmeBinding;
import peltaZa.representations.AcmeBindingsMap;
import peltaZa.representations.AcmeRepresentation;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;

/**
 * This class represents a component instance.  Component instances can
 * declare types, have nested substructures, local stores of elements, or
 * even systems.
 *
 */ 

public class AcmeComponent extends AcmeElement {
  /**
	 * This Map contains the component's ports, indexed by name.
	 *
	 */ 
	private AcmeMap portMap = new AcmeMap();
  
	/**
	 * Gives the destination a fresh port map, then adds a copy of each port through addPort, so
	 * each copy gets the destination as its parent and has its name registered. A copy whose name
	 * is rejected is skipped, so the destination can end up with fewer ports than this component.
	 */
	protected void copyPorts (AcmeComponent destComp) {
    AcmeEnumeration ports_enum = getPorts();
    AcmePort cur_port;
    
    destComp.portMap = new AcmeMap();
    while (ports_enum.moreItems()) {
      cur_port = (AcmePort) ports_enum.getNextItem();
      try {
        destComp.addPort((AcmePort) cur_port.copy());
      } catch (AcmeIllegalNameException e) {
        // Ports whose names cannot be added to the copy are skipped.
      }
    }
  }
  
  public AcmeComponent (String name) {
    this.name=name;
  }
  
  public AcmeComponent (String name, AcmeComponentType type) {
    this.name = name;
    addDeclaredType(type);
  }
  
  public AcmeElement copy () {
    // The copy starts with only the name. Ports are copied before the common element structure.
    AcmeComponent new_comp = new AcmeComponent(getName());
    copyPorts(new_comp);
    copyCommonEltStructure(new_comp);
    return new_comp;
  }
    
  public AcmeElementType copyAsPrototype (String newTypeName) {
    // Builds a new component type from this instance's ports and common structure, then makes each
    // type this instance declares into a supertype.
    AcmeComponentType new_comp_type = new AcmeComponentType(newTypeName);
    copyPorts(new_comp_type);
    copyCommonEltStructure(new_comp_type);
    // The name is set again after copying, so the prototype always ends up named newTypeName.
    new_comp_type.name = newTypeName;
    
		AcmeEnumeration e = getDeclaredTypes();
    
    while (e.moreItems()) {
      AcmeObject curType = e.getNextItem();
			// Only component types and prototypes become supertypes. Any other declared type is
			// left out.
			if (curType instanceof AcmeComponentType) {
				new_comp_type.addSuperType((AcmeComponentType) curType);
			} else if (curType instanceof AcmeElementProtoType) {
				new_comp_type.addSuperType((AcmeElementProtoType) curType);
			}
    }
    
    return new_comp_type;
  }
  
  /**
   * Called after a child's name has changed, so obj already has its new name and oldName is how
   * the port is still indexed. A rename to the same name does nothing.
   */
  public void childNameChanged (String oldName, AcmeObject obj)
			throws AcmeIllegalNameException {
    AcmePort tmp_port;
    
    if (obj instanceof AcmePort) {
      String newName = ((AcmePort) obj).getName();
      if (newName == null) {
        throw (new AcmeIllegalNameException ("Error.  Attempted to set a port name to null."));
      }
      
      if (!newName.equals(oldName)) {
        // The old entry is dropped from the namespace and the map before re-adding. Otherwise
        // addPort would still see the old name as taken and would leave a stale index.
        tmp_port = getPort(oldName);
        if (tmp_port != null) {
          eltNamespace.removeName(oldName);
          tmp_port.setParent(null);
          portMap.removeItem(oldName);
        }
        // Re-adding can throw if the new name is a keyword or is already used by another child. In
        // that case the port has already left the map.
        addPort ((AcmePort) obj);
      }
    } else {
      super.childNameChanged(oldName, obj);
    }
  }
  
  /**
	 * Adds a port to the component.  This throws an exception if a port already exists
	 * with the same name as the one being added.
	 * 
	 * @param p - The port being added.
	 * @exception AcmeDuplicateNameException - The addPort operation will throw
	 * an exception if there is already a port with the given name, as this is
	 * illegal in the Acme language.
	 */ 
	public void addPort (AcmePort p) throws AcmeIllegalNameException {
		// The checks run in this order: keyword, then null, then a duplicate in the element
		// namespace. Nothing is changed unless all three pass.
		if (LanguageConfig.isAcmeKeyword(p.getName())) {
			throw (new AcmeKeywordNameException("Illegal keyword \"" + p.getName()
							+ "\" used for port name."));
		}
    if (p.getName() == null) {
      throw (new AcmeIllegalNameException ("Error.  Attempted to add a port with null name."));
    }
		// The namespace is shared with the component's other named children, so a port cannot
		// reuse any name already in it, not only another port's name.
		if (eltNamespace.containsName(p.getName())) {
			throw (new AcmeDuplicateNameException ("Attempted to redefine identifier " + p.getName()
                                             + " as an added port."));
		}
		eltNamespace.addName(p.getName());
		portMap.addItem(p.getName(), p);
 		p.setParent(this);		 
		
	}
	
	public void removePort (AcmePort p) {
		removePort (p.getName());
	}
	
	public void removePort (String name) {
		AcmePort p = (AcmePort) portMap.lookupItem(name);
		
		// Removing an unknown name is a silent no-op.
		if (p == null) return;
		
		// The component must now search its enclosing system for attachments.
		
		detachPort (p);
		// Attachments and bindings are cleared while the port is still registered. The system
		// looks attachments up by this port object, and bindings are matched by identity.
		unbindPort (p);
	
		// and remove the port itself from the component.
	
		portMap.removeItem(name);
		eltNamespace.removeName(name);
		p.setParent(null);
	}

	public AcmeEnumeration getPorts () {
		return portMap.enumerate();
	}
	
	public AcmePort getPort (String name) {
		return (AcmePort) portMap.lookupItem(name);
	}
	
	public void detachPort(AcmePort port) {
		// Attachments are only searched for when the component sits directly in a system.
		// Otherwise nothing is removed.
		if (getParent() instanceof AcmeSystem) {
			AcmeSystem parentSys = (AcmeSystem) getParent();
			
			// Remove all attachments of this port in the enclosing system.
			
			AcmeEnumeration attachments = parentSys.getAttachments(port);
			while (attachments.moreItems()) {
				AcmeAttachment curAttachment = (AcmeAttachment) attachments.getNextItem();
				parentSys.removeAttachment(curAttachment);
			}
			
		}
	}
  
	public void unbindPort(AcmePort port) {
		AcmeEnumeration reps = getRepresentations();
		while (reps.moreItems()) {
			AcmeRepresentation curRep = (AcmeRepresentation) reps.getNextItem();
			// Only representations whose abstraction map is a bindings map are checked. Any
			// binding whose outer end is this exact port is removed.
			if (curRep.getAbstractionMap() instanceof AcmeBindingsMap) {
				AcmeBindingsMap curMap = (AcmeBindingsMap) curRep.getAbstractionMap();
				AcmeEnumeration bindings = curMap.getBindings();
				while (bindings.moreItems()) {
					AcmeBinding curBinding = (AcmeBinding) bindings.getNextItem();
					if (curBinding.getOuter() == port) {
						curMap.removeBinding(curBinding);
					}
				}
			}
		}
	}
	
	/**
	 * Returns whether the component type this component declares is "type" or
	 * some ancestor component type of it.  A component always declares the
	 * component base type.
	 * 
	 * @param type The type being asked about.
	 */
	public boolean declaresType (AcmeElementType type) {
		// The component base type counts as declared even if it was never added. Other types are
		// checked by the superclass.
		if (type == ConstantTypes.COMPONENT_BASE_TYPE) return true;
		return super.declaresType(type);
	}
  
	protected AcmeEnumeration getChildrenToExport() {
		AcmeEnumeration retEnum = super.getChildrenToExport();
		// Ports are appended after the inherited children, so they are exported after them.
		retEnum.concatenate(getPorts());
    
		return retEnum;
	}
	
  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
		exportEltInstance (s, "Component", getChildrenToExport(), ExportLanguage.ACME); 
   }
	 	
	public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
		exportEltInstance(s, "Component", getChildrenToExport(), ExportLanguage.ARMANI);
	}
  
	/**
	 * Builds text such as "Component c : T1, T2". The first declared type follows " : " and the
	 * rest are joined by ", ". With no declared types, only "Component c" is returned.
	 */
	public String getTypeSignature() {
		StringBuffer buf = new StringBuffer("Component " + getName());
		
		// Append all types this component declares.
		
		AcmeEnumeration typeEnum = getDeclaredTypes();
		if (typeEnum.moreItems()) {
			AcmeElementType eltType = (AcmeElementType) typeEnum.getNextItem();
			buf.append(" : " + eltType.getTypeName());
		}
		
		while (typeEnum.moreItems()) {
			AcmeElementType eltType = (AcmeElementType) typeEnum.getNextItem();
			buf.append(", " + eltType.getTypeName());
		}
		
		return buf.toString();
	}
	
  public Object lookupName(String name, boolean bubbleUp) {
    Object retObj=null;
		
    if (name != null) {
			// The reserved names "ports" and "representations" match case-insensitively and take
			// priority over any port of that name. "representations" yields the system of each
			// representation, not the representations themselves.
			if (name.equalsIgnoreCase("ports")) {
				return getPorts();
			} else if (name.equalsIgnoreCase("representations")) {
				AcmeEnumeration reps = getRepresentations();
				AcmeVector sys = new AcmeVector();
				while (reps.moreItems()) {
					sys.addItem(((AcmeRepresentation) reps.getNextItem()).getSystem());
				}
				return sys.enumerate();
			}
		}
    
    if (retObj == null) {
      // A port with this exact name is tried before the inherited lookup.
      retObj = getPort(name);
    }
	  if (retObj == null) {
      retObj = super.lookupName(name, bubbleUp);
    }    
    
    return retObj;
  }
  
  public void resolveTypeReferences () {
    super.resolveTypeReferences();
    
    // Now, resolve type references for all ports.
    
    AcmeEnumeration e = getPorts();
    while (e.moreItems()) {
      ((AcmePort) e.getNextItem()).resolveTypeReferences();
    }
  }
  
  public void resolveInstanceReferences () {
    super.resolveInstanceReferences();
    
		AcmeEnumeration e = getPorts();
    while (e.moreItems()) {
      ((AcmePort) e.getNextItem()).resolveInstanceReferences();
    }
  }
  
  public void instantiateElements () {
    String errorMsg;
    
    for (int i=0; i<instantiatedTypes.getSize(); i++) {
      // Component types are tested before prototypes. Any other AcmeType, including an unresolved
      // placeholder, is reported as an instantiation error rather than applied.
      if (instantiatedTypes.getItemAt(i) instanceof AcmeComponentType) {
        AcmeTypeManager.unifyComponent ((AcmeComponentType)instantiatedTypes.getItemAt(i), this);
      } else if (instantiatedTypes.getItemAt(i) instanceof AcmeElementProtoType) {
        AcmeTypeManager.unifyElementWithPrototype((AcmeElementProtoType)instantiatedTypes.getItemAt(i), this);
      } else if (instantiatedTypes.getItemAt(i) instanceof AcmeType) {
        if (instantiatedTypes.getItemAt(i) instanceof AcmeUnresolvedElementType) {
          errorMsg = "Instantiation Error.  Unable to instantiate  unresolved element type: " +
            ((AcmeUnresolvedElementType) instantiatedTypes.getItemAt(i)).getTypeName() +
            " in component: " + getName();
        } else {
          errorMsg = "Instantiation Error.  Type: " + ((AcmeType) instantiatedTypes.getItemAt(i)).getTypeName() +
            " is neither a component nor an element type.  Therefore it " +
            "can not be used to instantiate component: " + getName();
        }
        TypeInstantiationError instError = new TypeInstantiationError (this, errorMsg, (AcmeType) instantiatedTypes.getItemAt(i));
        AcmeErrorManager.errorDetected(instError);
      } else {
        errorMsg = "Instantiation Error.  Attempted to instantiate a completely unrecognizable type in component: " +
          getName();
        TypeInstantiationError instError = new TypeInstantiationError (this, errorMsg);
        AcmeErrorManager.errorDetected(instError);
        
      }
    }
    
    // Recurse to ports.
    
    AcmeEnumeration e = getPorts();
    // Ports are instantiated after this component's own types and before the superclass step.
    while (e.moreItems()) {
      ((AcmePort) e.getNextItem()).instantiateElements();
    }
    super.instantiateElements();
  }
  
  public boolean typecheck () {
    boolean typechecks = AcmeTypeManager.typecheckComponent(this);
    AcmeError eltTypeError;
    
    if (typechecks) {
      AcmeErrorManager.errorRepaired(this);
      return true;
    } else {
      // When the check fails, the most causal error recorded by the type manager is reported. If
      // there is none, a generic error naming this component is raised instead.
      eltTypeError = AcmeTypeManager.typecheckingErrorStack.popCausalError();
      if (eltTypeError != null) {
        AcmeErrorManager.errorDetected(eltTypeError);
        return false;
      } else {
        // Fire generic error message.
        
        ElementTypecheckError err = new ElementTypecheckError (this,
                                                               "Component " + getName() + " does not typecheck.",
                                                               this);
        AcmeErrorManager.errorDetected(err);
        return false;
      }
    }
    
  }
  
  public void edit () {
    return;
  }
  
  
  /**
   * Only prints a notice to standard output.
   */
  public void view () {
    System.out.println("Attempted to view: " + getName());
    System.out.println("  but AcmeComponent.view() is not yet implemented.");
  }

}
