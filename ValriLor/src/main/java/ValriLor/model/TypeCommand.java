/*
 * Adds a type to, or removes one from, a family or a design as an undoable model command.
 * execute() picks the action by the request string kept from the constructor. An add puts the type
 * into the namespace and reports it to the global change manager. A remove first asks the user to
 * confirm, then collects the objects Helper reports as referring to the type, takes the type out
 * of the namespace and unassigns it from those elements through a compound of
 * TypeAssignmentCommand instances. Undoing an add takes the type out again without touching
 * referring elements.
 */
package ValriLor.model;

import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Helper;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Command to add or remove a type from a family or design
 */
public class TypeCommand extends ModelCommand {

    private static final String ADD_TYPE_REQUEST = "$AddType$"; //$NON-NLS-1$
    private static final String REMOVE_TYPE_REQUEST = "$RemoveType$"; //$NON-NLS-1$
    
    /**
     * Callers build commands with these constants; execute() and undo() compare _request against
     * the same strings to pick an action.
     */
    public static final String ADD_TYPE = ADD_TYPE_REQUEST;
    public static final String REMOVE_TYPE = REMOVE_TYPE_REQUEST;
        
    /**
     * _namespace is either the family or the design passed to a constructor; addType and the
     * remove methods branch on its runtime class, and any other kind of element makes them do
     * nothing.
     */
    private AcmeType _type;
    private AcmeElement _namespace;
    private Object _announcer;
    /** The request the command was made for; the label changes to a readable text on execute. */
    private final String _request;
    
    // Adding family type.
    public TypeCommand(String command, AcmeType type, AcmeFamily family, Object announcer) {
        super(command);
        _request = command;
        _type = type;
        _namespace = family;
        _announcer = announcer;
    }
    
    // Adding design type.
    public TypeCommand(String command, AcmeType type, AcmeDesign design, Object announcer) {
        super(command);
        _request = command;
        _type = type;
        _namespace = design;
        _announcer = announcer;
    }

    /**
     * Only the type and namespace are checked, not the request string, so an unknown request
     * passes here and execute() then does nothing.
     */
    public boolean canExecute() {
        if (_type == null || _namespace == null) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Only an add can be undone, which matches the confirmation text that a removal cannot be
     * undone.
     */
    public boolean canUndo() {
        if (_request.equals(ADD_TYPE_REQUEST)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A name clash raised as AcmeIllegalNameException is stored in errorReason instead of
     * propagating; the change manager is then not notified, since that call follows the add inside
     * the try.
     */
    protected void addType() {
        if (_namespace instanceof AcmeFamily) {
            AcmeFamily family = (AcmeFamily)_namespace;
            try {
                family.addType(_type);
                ValriLorChangeManager.globalChangeManager.onAddType(family, _type, _announcer);
            } catch (AcmeIllegalNameException e) {
                errorReason = e;
            }
        } else if (_namespace instanceof AcmeDesign) {
            AcmeDesign design = (AcmeDesign)_namespace;
            try {
                design.addType(_type);
                ValriLorChangeManager.globalChangeManager.onAddType(design, _type, _announcer);
            } catch (AcmeIllegalNameException e) {
                errorReason = e;
            }
        }
    }
    
    /**
     * References are collected while the type is still in the namespace, then the type is removed
     * and the change is reported. The unassignments run last, as one compound command. If
     * _namespace is neither a family nor a design, the list stays empty and the compound runs with
     * nothing in it.
     */
    public void removeType() {
        List affectedObjects = new ArrayList();

        ModelCompoundCommand command = new ModelCompoundCommand("RemoveType");
        if (_namespace instanceof AcmeFamily) {
            AcmeFamily family = (AcmeFamily)_namespace;
            affectedObjects = Helper.retrieveAllReferencesToType(_type, family);
            family.removeType(_type);
            ValriLorChangeManager.globalChangeManager.onRemoveType(family, _type, _announcer);
        } else if (_namespace instanceof AcmeDesign) {
            AcmeDesign design = (AcmeDesign)_namespace;
            affectedObjects = Helper.retrieveAllReferencesToType(_type, design);
            design.removeType(_type);
            ValriLorChangeManager.globalChangeManager.onRemoveType(design, _type, _announcer);
        } 
        
        Iterator i = affectedObjects.iterator();
        while(i.hasNext()) {
            AcmeObject o = (AcmeObject)i.next();
            if (o instanceof AcmeElement && _type instanceof AcmeElementType) {
                AcmeElement elem = (AcmeElement)o;
                // Passing true for instantiate makes unassignType remove the instantiated entry as
                // well as the declared one; only element objects referring to an element type get
                // a command.
                TypeAssignmentCommand c = new TypeAssignmentCommand(TypeAssignmentCommand.UNASSIGN_TYPE, elem, (AcmeElementType)_type, true, _announcer);
                command.add(c);
            }
        }

        command.execute();
    }
    
    public void execute() {
        if (_request.equals(ADD_TYPE_REQUEST)) {
            setLabel("Add type " + _type.getTypeName());
            addType();
        } else if (_request.equals(REMOVE_TYPE_REQUEST)) {
        	// User is warned before removing a type
            boolean okToRemove = MessageDialog.openConfirm(
        			Display.getDefault().getActiveShell(),
        			"Remove type confirmation",
        			"Removing " + _type.getTypeName() + " cannot be undone. Still remove?");
            // If the user cancels, neither the label nor the model changes.
            if (okToRemove) {
	            setLabel("Remove type " + _type.getTypeName());
	            removeType();
            }
        }
    }
    
    public void redo() {
        execute();
    }
    
    public void undo() {
        if (_request.equals(ADD_TYPE_REQUEST)) {
            // Undoing an add uses the plain removal, which shows no dialog and leaves referring
            // elements alone.
            removeTypeWithoutChecks();
        } else if (_request.equals(REMOVE_TYPE_REQUEST)) {
            addType();
        }
    }
    
    /**
     * Unlike removeType, this asks for no confirmation and unassigns nothing from referring
     * elements; it only takes the type out of the namespace and notifies the change manager.
     */
    protected void removeTypeWithoutChecks() {
        if (_namespace instanceof AcmeFamily) {
            AcmeFamily family = (AcmeFamily)_namespace;

            family.removeType(_type);
            ValriLorChangeManager.globalChangeManager.onRemoveType(family, _type, _announcer);
        } else if (_namespace instanceof AcmeDesign) {
            AcmeDesign design = (AcmeDesign)_namespace;

            design.removeType(_type);
            ValriLorChangeManager.globalChangeManager.onRemoveType(design, _type, _announcer);
        } 
    }
}
