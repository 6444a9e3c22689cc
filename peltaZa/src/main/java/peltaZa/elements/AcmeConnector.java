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
 * A connector element whose roles are kept by name in roleMap. Each role name is also registered
 * in eltNamespace, so it cannot clash with any other name held there.
 */
public class AcmeConnector
     extends            AcmeElement
{

    /**
     * Role name to role. addRole, removeRole and childNameChanged keep this map and eltNamespace
     * in step. A role has this connector as parent only while it is stored here.
     */
    private AcmeMap             roleMap = new AcmeMap();

/**
 * Replaces the roles of the destination connector with copies of
 * this connector's roles.
 */
protected void copyRoles(AcmeConnector destConn)
{
    AcmeRole        cur_role;
    AcmeEnumeration roles_enum = this.getRoles();
    
    // Replacing the map drops whatever roles the destination held before. The copies then go
    // through addRole, so each one gets the destination as parent and its name registered there.
    destConn.roleMap = new AcmeMap();
    
    while (roles_enum.moreItems()) {            
        cur_role = (AcmeRole)roles_enum.getNextItem();
        // addRole rejects only keyword, null or duplicate names. The copies carry names this
        // connector already accepted, so the exception is ignored.
        try {
            destConn.addRole((AcmeRole)cur_role.copy());
        } catch (AcmeIllegalNameException e) {
            // Should never happen as we're copying.
        }
    } // end while.
}

    /**
     * Creates a connector with no declared type and no roles.
     */
    public AcmeConnector(String name) {
        this.name = name;
        
    } // end new Connector

    public AcmeConnector(String name, AcmeConnectorType type) {
        this.name = name;
        addDeclaredType(type);
    } // end new Connector

    /**
     * Makes a copy of the Connector, with an identical structure.
     */
    public
    AcmeElement
        copy ()
    {
        // The copy gets the same name, copies of the roles and a copy of the common element
        // structure.
        AcmeConnector   new_conn = new AcmeConnector (this.getName());

        this.copyRoles(new_conn);

        this.copyCommonEltStructure(new_conn);

        return new_conn;
    }

    /**
     * Builds a new connector type from this instance. Its roles and common structure are copied.
     * Each declared type that is a connector type or an element prototype becomes a super type;
     * other declared types are not carried over.
     */
    public AcmeElementType copyAsPrototype(String newTypeName) 
    {
        AcmeConnectorType   new_conn_type = new AcmeConnectorType(newTypeName);

        this.copyRoles(new_conn_type);

        this.copyCommonEltStructure(new_conn_type);
        // Assigned after the structure copy, so the new type ends up named newTypeName whatever
        // that copy set.
        new_conn_type.name = newTypeName;
        
        AcmeEnumeration e = getDeclaredTypes();
        while (e.moreItems()) {
            AcmeObject curType = e.getNextItem();
            if (curType instanceof AcmeConnectorType) {
                new_conn_type.addSuperType((AcmeConnectorType)curType);
            }
            else if (curType instanceof AcmeElementProtoType) {
                new_conn_type.addSuperType((AcmeElementProtoType)curType);
            }
        }
        
        return new_conn_type;
    }
    
    /* ---------------------------------------------------------------------- */
    /* --------------------------------- AcmeObject Methods ----------------- */
    /* ---------------------------------------------------------------------- */

    public void childNameChanged(String oldName, AcmeObject obj)
        throws AcmeIllegalNameException
    {
        // A role is keyed by its old name in both roleMap and eltNamespace, so a rename re-keys
        // it. The entry under oldName is removed and the role is added again under its new name.
        // Other children go to the superclass.
        if (obj instanceof AcmeRole)
        {
            String  newName = ((AcmeRole)obj).getName();
            // A null name is rejected before anything is changed, so the old entry stays in place.
            if (newName == null)
                throw new AcmeIllegalNameException("Error.  Attempted to set a role name to null.");
            if (!newName.equals(oldName))
            {
                // If nothing is stored under oldName, the role is simply added under its new name.
                AcmeRole    tmp_role = this.getRole(oldName);

                if (tmp_role != null)
                {
                    eltNamespace.removeName(oldName);
                    tmp_role.setParent(null);
                    roleMap.removeItem(oldName);
                }
                // If the new name is a keyword or already in the namespace, addRole throws. By
                // then the old entry has been removed, so the role is left out of the map.
                addRole((AcmeRole)obj);
            }
            // else do nothing.  Already set correctly.
        }
        else
            super.childNameChanged(oldName, obj);
    } 

    /**
     * Adds a role to this connector.  Roles must have unique
     * identifiers.
     */
    public void addRole(AcmeRole r)
        throws AcmeIllegalNameException
    {
        // Keyword names raise AcmeKeywordNameException. Duplicates raise
        // AcmeDuplicateNameException and are checked against the whole element namespace, not only
        // against other roles.
        if (LanguageConfig.isAcmeKeyword(r.getName()))
        {
            throw new AcmeKeywordNameException("Illegal keyword \"" +  r.getName() +
                                               "\" used for role name.");
        }
        if (r.getName() == null)
        {
            throw new AcmeIllegalNameException("Error.  Attempted to add a role with null name.");
        }
        else if (eltNamespace.containsName(r.getName()))
        {
            throw new AcmeDuplicateNameException("Attempted to redefine identifier " +
                                                 r.getName() +
                                                 " as an added role.");
        }
        else
        {
            // Namespace and map are updated together; removeRole and childNameChanged undo both.
            eltNamespace.addName(r.getName());
            roleMap.addItem(r.getName(), r);

            r.setParent(this);
        }
    } 

    /**
     * Removes a role from the connector, together with its
     * attachments and the bindings that reference it.
     */
    public void removeRole(AcmeRole r)
    {
        removeRole(r.getName());
    } 

    /**
     * Removes the named role from the connector, together with its
     * attachments and the bindings that reference it.
     */
    public void removeRole(String name)
    {
        // An unknown name does nothing.
        AcmeRole r = (AcmeRole)roleMap.lookupItem(name);
        if (r == null)
            return;

        // Attachments and bindings are removed while the role is still registered, before its map
        // entry, name and parent are cleared.
        detachRole(r);
        unbindRole(r);

        roleMap.removeItem(name);
        eltNamespace.removeName(name);

        r.setParent(null);
    } 

    /**
     *
     * Returns the list of roles defined for this connector or
     * an empty list if no roles are defined.
     *
     */
    public AcmeEnumeration getRoles()
    {
        return roleMap.enumerate();
    } 

    /**
     * Returns the role matching the name, or null if no match
     * is found.
     */
    public AcmeRole getRole(String name)
    {
        return (AcmeRole)roleMap.lookupItem(name);
    } 

    /**
     * Removes all the attachments from a role.
     *
     * This should only be called from a context in which a
     * parent is defined and is of type AcmeSystem.  That should
     * always occur if the connector is part of a system or
     * design.
     */
    public void detachRole(AcmeRole role)
    {
        // Attachments are held by the parent system. Without an AcmeSystem parent there is nothing
        // to remove, and the call has no effect.
        if (!(getParent() instanceof AcmeSystem))
            return;     // silently return.  Probably warn user instead?
        AcmeSystem  parentSys = (AcmeSystem)getParent();

        AcmeAttachment curAttachment;
        AcmeEnumeration attachments = parentSys.getAttachments(role);

        while (attachments.moreItems())
        {
            curAttachment = (AcmeAttachment)attachments.getNextItem();
            parentSys.removeAttachment(curAttachment);
        }
    } 

    /**
     * Goes through all representations of this connector and
     * removes bindings that reference the passed in role
     */
    public void unbindRole(AcmeRole role)
    {
        // Only representations whose abstraction map is an AcmeBindingsMap are searched; others
        // are skipped.
        AcmeEnumeration reps = getRepresentations();

        while (reps.moreItems())
        {
            AcmeRepresentation curRep = (AcmeRepresentation)reps.getNextItem();
            if (curRep.getAbstractionMap() instanceof AcmeBindingsMap)
            {
                AcmeBindingsMap curMap = (AcmeBindingsMap)curRep.getAbstractionMap();

                AcmeEnumeration bindings = curMap.getBindings();
                while (bindings.moreItems())
                {
                    AcmeBinding curBinding = (AcmeBinding)bindings.getNextItem();
                    // Compared by reference, so a different role object with the same name does
                    // not match.
                    if (curBinding.getOuter() == role)
                        curMap.removeBinding(curBinding);
                }
            }
        }
    } 

    // declaresType method ---------------------------------------------------

    /**
     * Test whether this element declares (or inherits from) the 
     * passed-in type.
     * 
     * @return true if the element declares or inherits 
     * the passed in type, and false otherwise.
     */
    public boolean declaresType ( AcmeElementType type )
    {        
        // If passed type is AcmeConnector base type, return true
        if ( type == ConstantTypes.CONNECTOR_BASE_TYPE )
            return ( true );
        
        // Every connector counts as declaring the connector base type, compared by identity. All
        // other types go to the superclass check.
        return super.declaresType( type );
    }

    /**
     * Gets the enum of children to export and places into
     * format for exporting.
     *
     * There is some default children to export that anything
     * that derives from AcmeElement must export including
     * (Description,Name,Properties,...). There is also some
     * common sub-stuff that every AcmeElement with children
     * that pass in a somewhat abstract declarations section
     * must export.
     */
    protected
    AcmeEnumeration
        getChildrenToExport ()
    {
        // Roles are appended after the children common to all elements, so they are exported after
        // them.
        AcmeEnumeration  retEnum = super.getChildrenToExport();

        // Add in role stuff.
        retEnum.concatenate (this.getRoles());

        return retEnum;
    }

    public void exportAcme(AcmeOutputStream s)
        throws IOException, AcmeException
    {
        exportEltInstance (s, "Connector", this.getChildrenToExport(), ExportLanguage.ACME);
    }

    public void exportArmani(AcmeOutputStream s)
        throws IOException, AcmeException
    {
        exportEltInstance (s, "Connector", this.getChildrenToExport(), ExportLanguage.ARMANI);
    } // end exportArmani ()

    /**
     * Example: connector "c" declaring T1 and T2 gives "Connector c : T1, T2"; with no declared
     * types it gives "Connector c". Every declared type is cast to AcmeElementType.
     */
    public String getTypeSignature()
    {
        StringBuffer buf = new StringBuffer("Connector "+getName());

        AcmeEnumeration typeEnum = getDeclaredTypes();
        if (typeEnum.moreItems()) {
            AcmeElementType eltType = (AcmeElementType) typeEnum.getNextItem();
            buf.append(" : "+eltType.getTypeName());
        }

        while (typeEnum.moreItems()) {
            AcmeElementType eltType = (AcmeElementType) typeEnum.getNextItem();
            buf.append(", "+eltType.getTypeName());
        }
        return buf.toString();
    }

    public Object lookupName(String name, boolean bubbleUp)
    {
        Object retObj = null;

        if (name != null)
        {
            // "roles" and "representations" match in any case and win over a child of that name.
            // For "representations" the result enumerates the system of each representation, not
            // the representations themselves.
            if (name.equalsIgnoreCase("roles"))
                return this.getRoles();
            else if (name.equalsIgnoreCase("representations"))
            {   // return a list of systems adorned by this
                AcmeEnumeration reps = this.getRepresentations();
                AcmeVector    sys = new AcmeVector();
                while (reps.moreItems())
                    sys.addItem(((AcmeRepresentation)reps.getNextItem()).getSystem());
                return sys.enumerate();
            }
        }
        
        // Next a role of that name, then the superclass lookup with bubbleUp.
        if (retObj == null)
            retObj = getRole(name);
        if (retObj == null)
            retObj = super.lookupName(name, bubbleUp);

        return retObj;
    }

    /**
     * Resolves names to objects that are declared as names.
     * For example, an unresolved element type is resolved to
     * an actual element type.
     */
    public void resolveTypeReferences()
    {
        // The connector's own type references are resolved before those of its roles.
        super.resolveTypeReferences();

        AcmeEnumeration e = this.getRoles();
        
        while (e.moreItems())
            ((AcmeRole)e.getNextItem()).resolveTypeReferences();
    }
    
    public void resolveInstanceReferences() {
        // Roles resolve instance references before the connector does, the reverse of
        // resolveTypeReferences.
        AcmeEnumeration e = this.getRoles();
        
        while (e.moreItems())
            ((AcmeRole)e.getNextItem()).resolveInstanceReferences();
        
        super.resolveInstanceReferences();
    }
    
    /**
     * Adds bindings and checks member function implementations
     * for all roles required by the element type.
     */
    public void instantiateElements()
    {
        // Each instantiated type is unified with this connector. Unresolved or non-connector types
        // are reported as TypeInstantiationError and the loop goes on with the next type.
        for (int i = 0; i < instantiatedTypes.getSize(); i++) {
            if (instantiatedTypes.getItemAt(i) instanceof AcmeConnectorType) {
                AcmeTypeManager.unifyConnector((AcmeConnectorType)instantiatedTypes.getItemAt(i), this);
            } else if (instantiatedTypes.getItemAt(i) instanceof AcmeElementProtoType) {
                AcmeTypeManager.unifyElementWithPrototype((AcmeElementProtoType)instantiatedTypes.getItemAt(i), this);
            } else if (instantiatedTypes.getItemAt(i) instanceof AcmeType) {
                String errorMsg = null;
                if (instantiatedTypes.getItemAt(i) instanceof AcmeUnresolvedElementType) {
                    errorMsg = "Instantiation Error.  Unable to instantiate " +
                        " unresolved element type: " +
                        ((AcmeUnresolvedElementType)instantiatedTypes.getItemAt(i)).getTypeName() +
                        " in connector: " + this.getName();
                } else {
                    errorMsg = "Instantiation Error.  Type: " + 
                        ((AcmeType)instantiatedTypes.getItemAt(i)).getTypeName() +
                        " is not a connector type.  Therefore it can not be " +
                        "used to instantiate connector: " + this.getName();
                }
                TypeInstantiationError instError = 
                    new TypeInstantiationError(this, errorMsg, (AcmeType)instantiatedTypes.getItemAt(i));
                AcmeErrorManager.errorDetected(instError);
            } else {
                String errorMsg = "Instantiation Error.  Attempted to instantiate a completely "+
                    "unrecognizable type in connector: " + this.getName();
                TypeInstantiationError instError = new TypeInstantiationError(this, errorMsg);
                AcmeErrorManager.errorDetected(instError);
            }
        }
        
        // Roles are instantiated after unification with all types, then the superclass runs.
        AcmeEnumeration e = this.getRoles();        
        while (e.moreItems())
            ((AcmeRole)e.getNextItem()).instantiateElements();
        
        super.instantiateElements();
        
    }
    
    /**
     * Verifies that the element typechecks.
     * Note:  This should not trigger instantiation paths nor should
     *   it generate errors or perform other actions that may change
     *   the underlying system.  Only if this element is a sub-class
     *   (which it isn't) would it change references from names to
     *   actual objects.
     * Note:  This may need to generate typecheck errors internally
     *  and send them to the AcmeErrorManager.
     */
    public boolean typecheck()
    {
        // On success any errors recorded for this connector are marked repaired. On failure
        // exactly one error is reported: the causal error popped from the type manager's stack, or
        // a generic ElementTypecheckError if that stack yields none.
        boolean typechecks = AcmeTypeManager.typecheckConnector(this);
        if(typechecks) {
            AcmeErrorManager.errorRepaired(this);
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
                                        "Connector " + this.getName() + " does not typecheck.", this);
        AcmeErrorManager.errorDetected(eltTypeError);
        return false;
    }
    
    /* ---------------------------------------------------------------------- */
    /* --------------------------------- AcmeUIComponent Methods ------------- */
    /* ---------------------------------------------------------------------- */
    
    /**
     * Editing is not supported for connectors; does nothing.
     */
	public void edit()
	{
	} // end edit ()
	
	/**
	 * Only prints a notice to standard output.
	 */
	public void view()
	{
		System.out.println("Attempted to view: " + this.getName());
        System.out.println("  but AcmeConnector.view() is not yet implemented.");
	} // end view ()
} // end class AcmeConnector
