/*
 * Picks the selection handles for each kind of diagram model and filters port moves. Binding
 * points and AcmeElements other than bindings, element types and systems get the constrained
 * move-and-resize handles. A binding wrapper gets start and end connection handles instead. When a
 * component is among the selected parts, a port's move request yields no command, and target
 * feedback is never shown.
 */
package ValriLor.ui.editors.diagram.policies;

import ValriLor.ui.editors.diagram.parts.ComponentEditPart;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeSystem;
import peltaZa.representations.AcmeBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;
import org.eclipse.gef.handles.ConnectionEndHandle;
import org.eclipse.gef.handles.ConnectionStartHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * Handles creating the right selection handlers for each type of AcmeElement
 * Derived from ResizeableEditPolicy
 * 
 */
public class ElementSelectionEditPolicy extends ResizableEditPolicy {

	private AcmeSystem _acmeSystem = null;

	/**
	 * Based on the AcmeElement, the appropriate handlers are created.
	 * Inserts the appropriate handlers.
	 */
    protected List createSelectionHandles() {
    	// Starts empty, so a model that matches none of the branches, including the excluded
    	// element kinds, ends up with no handles.
    	List ret = new ArrayList();

    	// Type of the AcmeElement. Used to decide which selection handles to create
    	Object obj = getHost().getModel();
        
    	// Order of the checks matters: an element that is a binding, an element type or a system
    	// is caught before the general branch.
    	if (obj instanceof AcmeElement) {
    		AcmeElement model = (AcmeElement)obj;
    		if (model instanceof AcmeBinding) {
    			// No selection handles for bindings
    		} 
    		else if (model instanceof AcmeElementType) {
            } 
    		else if (model instanceof AcmeSystem) {
    			// No selection!!
            }
    		else { // e.g., AcmeComponent
                // The handles depend on which dimensions the element's visual style lets it
                // resize.
                ConstrainedResizeHandleKit.addHandles((GraphicalEditPart) getHost(), ret);
                ((AcmeElement) getHost().getModel()).getQualifiedName();
                EditPart ep = getHost();
                RootEditPart rep = ep.getRoot();
                rep.getViewer();
            }
        } 
      	else if (obj instanceof SystemEditPart.BindingPoint) {
            ConstrainedResizeHandleKit.addHandles((GraphicalEditPart) getHost(), ret);
        } 
      	else if (obj instanceof SystemEditPart.Binding) {
            // A binding wrapper is drawn as a connection, so the host here must be a
            // ConnectionEditPart.
            ConnectionStartHandle handle = new ConnectionStartHandle((ConnectionEditPart) getHost());
            ConnectionEndHandle handle1 = new ConnectionEndHandle((ConnectionEditPart) getHost());            
            ret.add(handle);
            ret.add(handle1);
        } 
        else if (obj instanceof AcmeSystem) {
            ConstrainedResizeHandleKit.addHandles((GraphicalEditPart) getHost(), ret);

        }
        return ret;
    }

    public void eraseSourceFeedback(Request request) {
        super.eraseSourceFeedback(request);
    }
    /**
     * Left empty, so nothing is drawn when another part is dragged over this one.
     */
    public void showTargetFeedback(Request request) {
    }

    protected void setSelectedState(int type) {
        super.setSelectedState(type);
    }

    protected Command getResizeCommand(ChangeBoundsRequest request) {
        return super.getResizeCommand(request);
    }

    /**
     * A port is not moved on its own when a component is also part of the selection
     */
    protected Command getMoveCommand(ChangeBoundsRequest request) {
    	
        // Checks the viewer's whole selection, not just this host, and stops at the first
        // component part found.
        List selectedEditParts = getHost().getRoot().getViewer().getSelectedEditParts();
        Iterator iter = selectedEditParts.iterator();
        boolean compSelected = false;
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof ComponentEditPart) {
                compSelected = true;
                break;
            }
        }
        Object obj = ((EditPart) getHost()).getModel();
        // A port gets no move command of its own when a component is also selected; a port
        // selected without any component still moves through the superclass.
        if (obj instanceof AcmePort && compSelected)
            return null;
        return super.getMoveCommand(request);
    }
}
