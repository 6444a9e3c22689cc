package ValriLor.model;

import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Helper;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeImportedDesignRecord;
import peltaZa.elements.AcmeSystem;

import java.util.Iterator;
import java.util.List;

/**
 * Command for assigning of a type to an element. If it is a family that is
 * being assigned, all type declarations within that family are assigned to
 * the element and any elements of matching types are instantiated within the
 * element. 
 */
public class TypeAssignmentCommand extends ModelCommand {

    private static final String ASSIGN_TYPE_REQUEST = "$AssignType$"; //$NON-NLS-1$
    private static final String UNASSIGN_TYPE_REQUEST = "$UnAssignType$"; //$NON-NLS-1$
    private static final String ASSIGN_FAMILY_REQUEST = "$AssignFamily$"; //$NON-NLS-1$
    private static final String UNASSIGN_FAMILY_REQUEST = "$UnAssignFamily$"; //$NON-NLS-1$
    
    /**
     * Callers build commands with these constants; execute() and undo() compare the request kept
     * from the constructor against the same strings to pick an action.
     */
    public static final String ASSIGN_TYPE = ASSIGN_TYPE_REQUEST;
    public static final String UNASSIGN_TYPE = UNASSIGN_TYPE_REQUEST;
    public static final String ASSIGN_FAMILY = ASSIGN_FAMILY_REQUEST;
    public static final String UNASSIGN_FAMILY = UNASSIGN_FAMILY_REQUEST;
    
    private AcmeElement _element;
    private AcmeElementType _type;
    private String _typeName;
    private boolean _instantiate;
    private Object _announcer;
    /** The request the command was made for; the label changes to a readable text on execute. */
    private final String _request;
    
    /**
     * Snapshot taken at the start of every execute(); nothing else in this class reads it.
     */
    private AcmeElement _oldElement;
    
    // Type has been found already
    public TypeAssignmentCommand(String commandType, AcmeElement element, AcmeElementType type, boolean instantiate, Object announcer) {
        super(commandType);
        _request = commandType;
        _element = element;
        _type = type;
        _announcer = announcer;
        _instantiate = instantiate;
    }
    
    // Type is a family and should *not* be instantiated
    public TypeAssignmentCommand(String commandType, AcmeSystem system, AcmeFamily family, Object announcer) {
        super(commandType);
        _request = commandType;
        _element = system;
        _type = family;
        _announcer = announcer;
    }
    
    // Type is being assigned by name. This is a family request. Perform type resolution
    public TypeAssignmentCommand(String commandType, AcmeSystem system, String familyName, Object announcer) {
        super(commandType);
        _request = commandType;
        _element = system;
        _announcer = announcer;
        _type = null;
        _typeName = familyName;
    }
    
    public boolean canExecute() {
        if (_element == null || (_type == null && _typeName == null)) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Unassigning a family cannot be undone, because the compound unassign of member elements is
     * not reversed.
     */
    public boolean canUndo() {
        if (_request.equals(UNASSIGN_FAMILY_REQUEST)) {
            return false;
        } else {
            return true;
        }
    }
    
    public void execute() {
        // The snapshot is taken before the request check, so it happens even when no branch matches.
        _oldElement = _element.copy();
        // ASSIGN_TYPE and UNASSIGN_TYPE do nothing on a system; systems only take family requests.
        if (_request.equals(ASSIGN_TYPE_REQUEST) && !(_element instanceof AcmeSystem)) {
            // The label shown in the undo menu changes; undo() and redo() go by _request.
            setLabel("Assign type " + 
                    (_type == null ? _typeName : _type.getTypeName()));
            assignType();
        } else if (_request.equals(UNASSIGN_TYPE_REQUEST) && !(_element instanceof AcmeSystem)) {
            setLabel("Unassign type " + 
                    (_type == null ? _typeName : _type.getTypeName()));
            unassignType();
        } else if (_request.equals(ASSIGN_FAMILY_REQUEST)) {
            setLabel("Assign family " + 
                    (_type == null ? _typeName : _type.getTypeName()));
            assignFamily();
        } else if (_request.equals(UNASSIGN_FAMILY_REQUEST)) {
            setLabel("Unassign type " + 
                    (_type == null ? _typeName : _type.getTypeName()));
            unassignFamily();
        }
    }
    
    /**
     * A string name is resolved with lookupName, and the result is cast to AcmeFamily, so a
     * non-family match throws ClassCastException. If nothing is found, the method returns without
     * notifying.
     */
    protected void assignFamily() {
        AcmeSystem system = (AcmeSystem)_element;
        AcmeFamily family = null;

        if (_type == null) {
            family = (AcmeFamily)system.lookupName(_typeName, true);
            _type = family;
        } else {
            family = (AcmeFamily)_type;
        }
        
        if (family == null) {
            return;
        }
        
        // The family is declared and instantiated first, then instantiateElements() creates the
        // elements its types require, and listeners are told last.
        system.addDeclaredType(family);
        system.addInstantiatedType(family);
        system.instantiateElements();
        ValriLorChangeManager.globalChangeManager.onAssignFamily((AcmeSystem)_element, family, _announcer);
    }
    
    /**
     * Each element in the system that refers to one of the family's element types is unassigned
     * first. Only then is the family itself removed from the system.
     */
    protected void unassignFamily() {
        AcmeFamily family = (AcmeFamily)_type;
        
        AcmeEnumeration types = family.getTypes();
        ModelCompoundCommand command = new ModelCompoundCommand("UnassignFamily");
        while(types.moreItems()) {
            AcmeType type = (AcmeType)types.getNextItem();
            List affectedObjects = Helper.retrieveAllReferencesToType(type, (AcmeSystem)_element);
            Iterator i = affectedObjects.iterator();
            while(i.hasNext()) {
                AcmeObject o = (AcmeObject)i.next();
                if (o instanceof AcmeElement && type instanceof AcmeElementType) {
                    AcmeElement elem = (AcmeElement)o;
                    // The nested command removes the instantiated type only if the element
                    // actually instantiates it. The declared type is always removed.
                    TypeAssignmentCommand c = new TypeAssignmentCommand(UNASSIGN_TYPE_REQUEST, elem, (AcmeElementType)type, elem.instantiatesType((AcmeElementType)type), _announcer);
                    command.add(c);
                }
            }
        }
        command.execute();
        
        _element.removeInstantiatedType(_type);
        _element.removeDeclaredType(_type);
        // A family from another design came in through an import. Unassign Family drops the import
        // record for that design once no system declares a family from it; the undo of an
        // assignment keeps it, as the assignment did not add it.
        if (_request.equals(UNASSIGN_FAMILY_REQUEST) && family.getParentDesign() != _element.getParentDesign()
                && !declaresFamilyOf(_element.getParentDesign(), family.getParentDesign())) {
            AcmeDesign desToSeek = family.getParentDesign();
            AcmeEnumeration desRecs = _element.getParentDesign().getImportedDesigns().enumerate();
            boolean found = false;
            AcmeImportedDesignRecord rec = null;
            while(desRecs.moreItems() && !found) {
                rec = (AcmeImportedDesignRecord)desRecs.getNextItem();
                if (rec.getResolvedDesign() == desToSeek) {
                    found = true;
                }
            }
            
            // Only a matching record is removed; if no record matches, nothing is removed.
            if (found) {
                FamilyCommand.removeImport(_element.getParentDesign(), rec.getCanonicalFilename(), _announcer);
            }
        }
        
        ValriLorChangeManager.globalChangeManager.onUnAssignFamily((AcmeSystem)_element, (AcmeFamily)_type, _announcer);
    }
    
    /** Whether a system of the design declares a family of the imported design. */
    private static boolean declaresFamilyOf(AcmeDesign design, AcmeDesign imported) {
        AcmeEnumeration systems = design.getSystems();
        while (systems.moreItems()) {
            AcmeEnumeration families = ((AcmeSystem)systems.getNextItem()).getDeclaredTypes();
            while (families.moreItems()) {
                Object family = families.getNextItem();
                if (family instanceof AcmeFamily && ((AcmeFamily)family).getParentDesign() == imported) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public void assignType() {
        if (_instantiate) {
            _element.addInstantiatedType(_type);
            _element.instantiateElements();
        }
        _element.addDeclaredType(_type);

        ValriLorChangeManager.globalChangeManager.onAssignType(_element, _type, _announcer);
    }
    
    public void redo() {
        execute();
    }
    
    /**
     * Each undo branch runs the opposite operation of the matching request.
     */
    public void undo() {
        if (_request.equals(ASSIGN_TYPE_REQUEST)) {
            unassignType();
        } else if (_request.equals(UNASSIGN_TYPE_REQUEST)) {
            assignType();
        } else if (_request.equals(ASSIGN_FAMILY_REQUEST)) {
            unassignFamily();
        } else if (_request.equals(UNASSIGN_FAMILY_REQUEST)) {
            assignFamily();
        }
    }
    
    /**
     * The instantiated type is removed only when the command was built with instantiate set; the
     * declared type is always removed.
     */
    protected void unassignType() {
        if (_instantiate) {
            _element.removeInstantiatedType(_type);
        }
        _element.removeDeclaredType(_type);

        ValriLorChangeManager.globalChangeManager.onUnAssignType(_element, _type, _announcer);
    }

}
