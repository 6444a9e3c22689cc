package ValriLor.ui.editors.diagram.policies;

import ValriLor.model.AddElementCommand;
import ValriLor.model.CreateElementCommand;
import ValriLor.ui.editors.diagram.actions.SetElementConstraintCommand;
import ValriLor.ui.editors.diagram.figures.AcmeVisElement;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.parts.AttachmentEditPart;
import ValriLor.ui.editors.diagram.parts.BindingEditPart;
import ValriLor.ui.editors.diagram.parts.ComponentEditPart;
import ValriLor.ui.editors.diagram.parts.ConnectorEditPart;
import ValriLor.ui.editors.diagram.parts.ElementEditPart;
import ValriLor.ui.editors.diagram.parts.PortEditPart;
import ValriLor.ui.editors.diagram.parts.RoleEditPart;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.Location;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeSystem;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SystemXYLayoutEditPolicy extends XYLayoutEditPolicy
{
    // Builds the command for a child moved into this system: first add the model element, then
    // apply its bounds.
    protected Command createAddCommand(EditPart creation, Object constraint)
    {
        AcmeElement childModel = (AcmeElement) creation.getModel();
        Rectangle rect = (Rectangle) constraint;

        /*
         * create Acme Model element
         */
        AddElementCommand add = new AddElementCommand();

        // Set the parent element in the AddElementCommand
        SystemEditPart parent = (SystemEditPart) getHost();
        // The host is assumed to be a SystemEditPart whose model is an AcmeSystem.
        add.setParent((AcmeSystem) parent.getModel());

        // Store the current view parent to access ElementVisualizations
        SystemView parentView = (SystemView) parent.getFigure();

        // Store our Acme Model element so AddCommand knows what to add
        add.setChild(childModel);

        add.setLabel("element added");
        add.setDebugLabel("add element");

        /*
         * set its layout constraints to its uiElement
         */
        SetElementConstraintCommand setConstraint = new SetElementConstraintCommand(
        		(ElementEditPart) creation);
        setConstraint.setSystemView(parentView);
        setConstraint.setLocation(rect);
        setConstraint.setElement(childModel);
        setConstraint.setLabel("constraint set");
        setConstraint.setDebugLabel("set constraint");

        // Return the ChainedCompoundCommand. Add first, then set constraint
        return add.chain(setConstraint);
    }

    /**
     * Creates the command that moves or resizes a child element; bindings
     * and non-Acme children get no command.
     */
    protected Command createChangeConstraintCommand(EditPart child, Object constraintObject)
    {
		// Bindings are never moved or resized here.
		if (child instanceof BindingEditPart) {
	    	return null;
		}
		if (child.getModel() instanceof AcmeElement) {
		    SetElementConstraintCommand locationCommand = new SetElementConstraintCommand(
				(ElementEditPart) child);
			SystemEditPart parent = (SystemEditPart) getHost();
			SystemView parentView = (SystemView) parent.getFigure();
			locationCommand.setSystemView(parentView);
			locationCommand.setElement((AcmeElement) child.getModel());
			locationCommand.setLocation((Rectangle) constraintObject);
			// Looks up the edit part of the element's model parent; when that is a component drawn
			// as an AcmeVisElement, its visualization is passed so the bounds can be set relative
			// to the component.
			EditPart ep = (EditPart)parent.getRoot().getViewer().getEditPartRegistry().get(((AcmeElement)child.getModel()).getParent());
			if ( ep instanceof ComponentEditPart && ((ComponentEditPart) ep).getFigure() instanceof AcmeVisElement ) {
				ElementVisualization vis = ((AcmeVisElement)((ComponentEditPart) ep).getFigure()).getVisualization();
				locationCommand.setParentVis(vis);
			}
			return locationCommand;
		}
		return null;
    }

    protected EditPolicy createChildEditPolicy(EditPart child)
    {
    	// Roles get the endpoint policy; every other child, listed or not, gets the same selection
    	// policy.
    	if (child instanceof ComponentEditPart) 
    		return new ElementSelectionEditPolicy();
    	else if (child instanceof ConnectorEditPart) 
    		return new ElementSelectionEditPolicy();
    	else if (child instanceof PortEditPart) 
    		return new ElementSelectionEditPolicy();
    	else if (child instanceof AttachmentEditPart) 
    		return new ElementSelectionEditPolicy();
    	else if (child instanceof RoleEditPart)
    		return new RoleEndpointEditPolicy();
    	else
    		return new ElementSelectionEditPolicy();
    }

    // Builds a create command at the drop point. A drop onto a component makes that component the
    // new parent.
    protected Command getCreateCommand(CreateRequest request)
    {
        // Create the create command, passing in the host edit part
        CreateElementCommand create = new CreateElementCommand(getHost());

        // Get the Edit Part parts we will need
        SystemEditPart parent = (SystemEditPart) getHost();
        SystemView parentView = (SystemView) parent.getFigure();
        AcmeSystem parentModel = (AcmeSystem) parent.getModel();

        // Set parent and parent visualization to our command
        create.setSystem(parentModel);
        create.setSystemView(parentView);

        // Set the component we need to show to the command
        AcmeElement childModel = (AcmeElement) request.getNewObject();
        create.setChild(childModel);

        // Set the location the user specified the element go
        Rectangle children = (Rectangle) getConstraintFor(request);
        Point childLocation = children.getLocation();
        
        // determine if we dropped on a component. 
        // if so, make this component the parent so that we insert it into the component
        AcmeVisElement newParentFig = parentView.findFigureByLocation(childLocation);
        if (newParentFig != null) {
        	create.setParent(newParentFig.getModel());
        	create.setParentVis(newParentFig);
        	// Takes on the size of the component it was dropped on.
        	create.setSize(newParentFig.getSize());
        }
        // The new element is entered into the view's layout first, so that computeChildLocations
        // can give a placement that overrides the drop point.
        Rectangle r = new Rectangle(childLocation,Helper.getSize(childModel));
        parentView.updateElement(childModel, r);
        parentView.computeChildLocations();
        Location newL = null;
        if ((newL = parentView.getCalculatedLocation(childModel)) != null)
        	childLocation = newL.getRectangle().getLocation();
        
        create.setLocation(childLocation);
        
        // Finally, set the command label.

		create.setLabel("Create");

        return create;
    }
    

	// Returning null leaves these requests without a command from this policy.
	protected Command getDeleteDependantCommand(Request request) {
		return null;
	}

	protected Command getOrphanChildrenCommand(Request request) {
		return null;
	}

	// Empty on purpose, so the layout shows no target or source feedback.
	@Override
	public void showTargetFeedback(Request request) {

	}

	@Override
	public void showSourceFeedback(Request request) {
	}

	@Override
	protected Rectangle getCurrentConstraintFor(GraphicalEditPart child) {
		Rectangle r = super.getCurrentConstraintFor(child);
		// Children without a constraint report an empty rectangle at the origin instead of null.
		if (r == null)
			return new Rectangle(0, 0, 0, 0);
		else
			return r;
	}
}
