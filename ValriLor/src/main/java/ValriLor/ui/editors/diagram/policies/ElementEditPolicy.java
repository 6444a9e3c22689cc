/*
 * Answers delete requests on diagram parts with a DeleteElementCommand. The command targets either
 * the AcmeElement itself or, for a binding wrapper, the binding object it holds. Other request
 * types go to the inherited component policy.
 */
package ValriLor.ui.editors.diagram.policies;

import ValriLor.model.DeleteElementCommand;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;

import peltaZa.elements.AcmeElement;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;

/**
 * ComponentEditPolicy for editing an AcmeElements.
 * Derived from ComponentEditPolicy
 * 
 */
public class ElementEditPolicy extends ComponentEditPolicy{

    /**
     * Returns a delete command for AcmeElements and bindings.
     */
    public Command getCommand(Request request) {
        // Only delete requests are decided here; every other request type reaches the superclass
        // at the end.
        if (RequestConstants.REQ_DELETE.equals(request.getType())) {
            EditPart host = getHost();
            Object model = host.getModel();
            if (model instanceof AcmeElement) {
            	DeleteElementCommand cmd = new DeleteElementCommand(getHost());
                cmd.setChild((AcmeElement) getHost().getModel());
               return cmd;
            } else if (model instanceof SystemEditPart.Binding) {
            	// For a binding, the command's child is the wrapped _binding field, not the
            	// wrapper object that the edit part holds as its model.
            	DeleteElementCommand cmd = new DeleteElementCommand(host);
            	SystemEditPart.Binding binding = (SystemEditPart.Binding) model;
            	cmd.setChild(binding._binding);            	
            	return cmd;
            }
            // A delete on any other model type gets a null command, which GEF treats as not
            // executable, so that part cannot be deleted.
            return null;
        }
        return super.getCommand(request);
    }
}
