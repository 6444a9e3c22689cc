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
 * An element type that is neither a component nor a connector type. Its super types may only be
 * prototypes or unresolved element types.
 */
public class AcmeElementProtoType
     extends            AcmeElement
     implements         AcmeElementType
{
    /**
     * Ordered. Filtered by addSuperType and resolved in place by resolveTypeReferences.
     */
    AcmeVector          superTypes = new AcmeVector();

    public AcmeElementProtoType(String typeName) {
        super(typeName);
        
    } // end new ElementType
    
    /**
     * Returns the name of this prototype.
     */
    public String getTypeName() {
        return getName();
    }
    
    /**
     * Sets the name of this prototype.
     */
    public void setTypeName(String typeName) 
                throws AcmeIllegalNameException {
        this.setName(typeName);
    }

    /**
     * Binds a super prototype. This will add the entire
     * vocabulary encapsulated by the super type to this prototype.
     */
    public void addSuperType(AcmeElementType superType) {
        
        // Connector types are refused here, although AcmeConnectorType accepts prototypes as super
        // types. Anything else is silently dropped.
        if ((superType instanceof AcmeElementProtoType) ||
            (superType instanceof AcmeUnresolvedElementType)) {
            superTypes.addItem((AcmeObject)superType);
        }
    }

    public AcmeVector getSuperTypes() {
        // Returns the field itself, so changes made through it affect this prototype.
        return superTypes;
    }

    public void removeSuperType(AcmeElementType superType) {
        
        superTypes.removeItem((AcmeObject)superType);
    }

    /**
     *  Makes a copy of this prototype with the same name,
     *  structure and super types.
     *
     *  @return a copy of this prototype.
     *
     */
    public AcmeElementType copyType ()
    {
        // Copies the name, common structure and super types; a prototype has no roles to copy.
        AcmeElementProtoType   new_elt_type = new AcmeElementProtoType(this.getTypeName());

        this.copyCommonEltStructure(new_elt_type);
        this.superTypes.copyItems(new_elt_type.superTypes);

        return new_elt_type;

    }
    


    /**
     * Resolves names to objects that are declared as names.
     * For example, an unresolved element type is resolved to
     * an actual element type
     */
    public void resolveTypeReferences()
    {
        super.resolveTypeReferences();

        AcmeElementType     curType = null;
        AcmeType            resolvedType = null;
        
        for (int i=0; i<superTypes.getSize(); i++) {
            curType = (AcmeElementType)superTypes.getItemAt(i);
            if (curType instanceof AcmeUnresolvedElementType) {
                AcmeUnresolvedElementType curUnresolvedType = (AcmeUnresolvedElementType)curType;
                resolvedType = null;
                // Lookup order: a family parent first, then a design parent, otherwise the parent
                // design.
                if (this.getParent() instanceof AcmeFamily) 
                    resolvedType = ((AcmeFamily)this.getParent()).getType(curUnresolvedType.getTypeName());
                if (this.getParent() instanceof AcmeDesign) 
                    resolvedType = ((AcmeDesign)this.getParent()).getType(curUnresolvedType.getTypeName());
                else if ((resolvedType == null) && (this.getParentDesign() != null)) 
                    resolvedType = this.getParentDesign().getType(curUnresolvedType.getTypeName());
                
                // An entry that cannot be resolved stays unresolved in the list, and an error is
                // reported.
                if (resolvedType == null) {
                    // Didn't resolve either the family or the design.
                    String errorMsg = "Unable to resolve supertype \"" + 
                                          curUnresolvedType.getTypeName() +
                                          "\" of Element Type " + 
                                          this.getTypeName();
                    TypeRefResolutionError badTypeRefError = 
                            new TypeRefResolutionError(this, errorMsg, curUnresolvedType.getTypeName());
                    badTypeRefError.setUnresolvedRef(curUnresolvedType);
                    AcmeErrorManager.errorDetected(badTypeRefError);
                }
                else if (!(resolvedType instanceof AcmeElementProtoType)) {
                    // The retrieved type is not an element type or prototype.  This is an error.
                    String errorMsg = "Element Type \"" + 
                                          this.getTypeName() + 
                                          "\"'s supertype \"" +
                                          curUnresolvedType.getTypeName() +
                                          "\" is not an Element Type.";
                    TypeRefResolutionError badTypeRefError = 
                            new TypeRefResolutionError(this, errorMsg, curUnresolvedType.getTypeName());
                    badTypeRefError.setUnresolvedRef(curUnresolvedType);
                    AcmeErrorManager.errorDetected(badTypeRefError);
                    resolvedType = null;
                }
                
                // Replaced at the same index, so the search order in lookupName is kept.
                if (resolvedType != null) {
                    // We've resolved a new type.  Attach it and the parent.

                    superTypes.setItemAt((AcmeObject)resolvedType, i);
                }
            }
        }
    }

    /**
     * Retrieves item with matching name if it exists.  Otherwise
     * this performs lookup the ancestor list.
     *****
     * Note:  The super types are always searched first without
     * bubbling up; the bubble up parameter only applies to the
     * subsequent lookup through the ancestors.
     */
    public Object lookupName(String name, boolean bubbleUp) 
    {
        Object          retObj = null;
        
        // A null name finds nothing. "self", in any case, is this prototype.
        if (name == null)     return null;
        if (name.equalsIgnoreCase("self"))
            return this;

        // Don't bubble up after looking up each object. If one of the objects
        // returns null, prevent the entire search from returning null.
        //
        // For now we search the super types in the order in which they were
        // added.  This is not specified in the Acme language definition and may cause
        // errors where names can be defined by multiple super types but should only
        // be found in one search.
        for (int i=0; (i<superTypes.getSize() && retObj == null); i++) 
        {
            AcmeElementType curSuperType = (AcmeElementType)superTypes.getItemAt(i);
            // Unresolved super types are skipped. Super types are searched before this prototype's
            // own children, so a name found there shadows a local one.
            if (!(curSuperType instanceof AcmeUnresolvedElementType)) {
                retObj = curSuperType.lookupName(name, false);
            }
        }

        if (retObj == null) 
            retObj = super.lookupName(name, bubbleUp);
        
        return retObj;
    }

    /**
     * Verifies that the element typechecks.
     * Note:  This should not trigger instantiation paths nor should
     *   it generate errors or perform other actions that may change
     *   the underlying system.  Only if this element is a sub-class
     *   would it change references from names to actual objects.
     * Note:  This may need to generate typecheck errors internally
     *  and send them to the AcmeErrorManager.
     */
    public boolean typecheck()
    {
        // Unlike connector and connector type, success here makes no errorRepaired call.
        boolean typechecks = AcmeTypeManager.typecheckElementProtoType(this);
        if(typechecks) {
            return true;
        }
        
        // else return the causal type error.
        AcmeError eltTypeError = null;
        eltTypeError = AcmeTypeManager.typecheckingErrorStack.popCausalError();
        if(eltTypeError != null) {
            AcmeErrorManager.errorDetected(eltTypeError);
            return false;
        }
        
        eltTypeError = new ElementTypecheckError(this, 
                                        "Element Type " + this.getTypeName() + " does not typecheck.", this);
        AcmeErrorManager.errorDetected(eltTypeError);
        return false;
    }

    /*
     * Exports this element prototype to an AcmeOutputStream
     */
    public void exportAcme(AcmeOutputStream s) 
        throws IOException, AcmeException
    {
        exportEltType (s, "Element Type", getChildrenToExport(), ExportLanguage.ACME);
    }
    
    /*
     * Exports this element prototype to an Armani file.  Note, there's
     * not really a set format for the Armani language standard yet.
     */
    public void exportArmani(AcmeOutputStream s) 
        throws IOException, AcmeException
    {
        exportEltType (s, "Element Type", getChildrenToExport(), ExportLanguage.ARMANI);
    }
    
    public String getTypeSignature() {
        StringBuffer buf = new StringBuffer("Element Type "+getTypeName());
                
        // Example: "P" with super types A and B gives "Element Type P extends A, B". Entries
        // dropped by NoBaseClassesEnumFilter are left out.
        AcmeEnumeration superTypesEnum = this.getSuperTypes().enumerate(new NoBaseClassesEnumFilter());
        if (superTypesEnum.moreItems()) {
            AcmeElementType eltType = (AcmeElementType) superTypesEnum.getNextItem();
            buf.append(" extends "+eltType.getTypeName());
        }

        while (superTypesEnum.moreItems()) {
            AcmeElementType eltType = (AcmeElementType) superTypesEnum.getNextItem();
            buf.append(", "+eltType.getTypeName());
        }
        
        return buf.toString();
    }

    /*
     * ----------------------------------------------------------
     * AcmeUIComponent methods
     * ----------------------------------------------------------
     */
    /**
     * Editing is not supported for element prototypes; does nothing.
     */
    public void edit()
    {
    } // end edit ()

    /**
     * Copying a prototype yields another prototype through copyType, super types included.
     */
    public AcmeElement copy() {
        return (AcmeElement) copyType();
    }
} // end class AcmeElementProtoType
