/*
 * Edit part for a system diagram that adds binding points and bindings to the system's own
 * children. setModel fills _bindingPoints from the system's bindings, and createFigure hands the
 * same list object to the SystemView. getModelChildren returns the system's children followed by
 * the binding points and by Binding wrappers that getBindings rebuilds on each call. refresh also
 * refreshes the component and connector children named in the view's child-location table, then
 * the edit part of every attachment that has one.
 */
package ValriLor.ui.editors.diagram.parts;

import ValriLor.ui.editors.diagram.figures.ElementFigureFactory;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.policies.ElementSelectionEditPolicy;
import ValriLor.ui.editors.diagram.policies.SystemXYLayoutEditPolicy;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeSystem;
import peltaZa.representations.AcmeBinding;
import peltaZa.representations.AcmeRepresentation;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.tools.MarqueeDragTracker;

public class SystemEditPart extends ElementEditPart implements LayerConstants {

	/**
	 * Equality looks only at the identity of _outer, so indexOf in fillBindingPoints finds the
	 * point for an outer element whatever its other fields hold.
	 */
	public static class BindingPoint {
		public AcmeElement _outer;
		public List _associatedBindings;
		public AcmeRepresentation _parentRep;
		public Point location = null;
		public Dimension size = null;
		
		public boolean equals(Object o) {
			if (o instanceof BindingPoint && ((BindingPoint) o)._outer == _outer)
				return true;
			return false;
		}
	}
	
	/**
	 * Equality and hash both use the identity of the wrapped AcmeBinding, so wrappers rebuilt by
	 * each getBindings call match earlier ones for the same binding.
	 */
	public static class Binding {
		public AcmeBinding _binding;
		public BindingPoint _outer;
		
		public boolean equals(Object o) {
			if (o instanceof Binding && ((Binding) o)._binding == _binding)
				return true;
			return false;
		}
		
		public int hashCode() {
			return System.identityHashCode(_binding);
		}
	}

	private List _bindingPoints = new ArrayList();
	
	/*
	 * @see org.eclipse.gef.editparts.AbstractEditPart#createEditPolicies()
	 */
	protected void createEditPolicies() {
		super.createEditPolicies();
		updateEditPolicies();
	}

	public void updateEditPolicies() {
		SystemView view = (SystemView) getFigure();
		// Layout and selection feedback policies are installed only while the figure exists;
		// otherwise any installed ones are removed.
		if (view != null) {
			installEditPolicy(EditPolicy.LAYOUT_ROLE, new SystemXYLayoutEditPolicy());
			installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new ElementSelectionEditPolicy());
		}
		else {
			if (getEditPolicy(EditPolicy.LAYOUT_ROLE) != null)
				removeEditPolicy(EditPolicy.LAYOUT_ROLE);
			
			if (getEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE) != null)
				removeEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE);
		}
	}

	/*
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
	 */
	protected IFigure createFigure() {
		SystemView view = (SystemView) ElementFigureFactory.createSystemView();
		view.setBindingPoints(_bindingPoints);

		AcmeSystem acmeSystem = (AcmeSystem) getModel();
		if (acmeSystem != null) {
			view.setModel(acmeSystem);
		}
		view.setPart(this);
		
		return view;
	}

	/*
	 * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
	 */
	protected List getModelChildren() {
		List children = Helper.getChildren((AcmeSystem) getModel());
		children.addAll(_bindingPoints);
		children.addAll(getBindings());
		
		return children;
	}

	protected List getBindings() {
		List existingBindings = Helper.getBindings((AcmeSystem) getModel());
		List bindings = new ArrayList();
		
		Iterator i = _bindingPoints.iterator();
		while(i.hasNext()) {
			BindingPoint bp = (BindingPoint) i.next();
			Iterator j = bp._associatedBindings.iterator();
			while(j.hasNext()) {
				AcmeBinding b = (AcmeBinding) j.next();
				// Only bindings still present in the system and having an inner element are
				// wrapped; a point holding two bindings, one of them no longer in the system,
				// yields one Binding.
				if (existingBindings.contains(b)) {
					Binding binding = new Binding();
					binding._binding = b;
					binding._outer = bp;
					if (b.getInner() != null)
						bindings.add(binding);
				}
			}
		}
		return bindings;
	}

	/*
	 * Goes through all the bindings in the current system and puts all
	 * the top level binding points in _bindingPoints. A binding whose outer
	 * element already has a BindingPoint is added to that BindingPoint.
	 */
	protected void fillBindingPoints() {
		List bindings = Helper.getBindings((AcmeSystem) getModel());
		List emptyBindings = Helper.getAdditionalBindingPoints((AcmeSystem) getModel(), bindings);
		bindings.addAll(emptyBindings);	// Adding binding points
										// that have never been bound to

		Iterator i = bindings.iterator();
		while(i.hasNext()) {
			Object obj = i.next();
			// Entries that are not AcmeBinding instances are skipped.
			if (obj instanceof AcmeBinding) {
				AcmeBinding binding = (AcmeBinding) obj;
				BindingPoint bp = new BindingPoint();	// New binding point
				bp._parentRep = ((AcmeSystem) getModel()).getParentRepresentation();
				bp._outer = binding.getOuter();

				// Two bindings sharing outer element O: the first creates a point with [b1]; the
				// second finds it here and appends b2, leaving one point with two bindings and the
				// first point's _parentRep.
				int index = _bindingPoints.indexOf(bp);
				if (index != -1) {	// Found existing binding point
					bp = (BindingPoint) _bindingPoints.get(index);
					if (!bp._associatedBindings.contains(binding))	// If new binding
						bp._associatedBindings.add(binding);
				}
				else {
					bp._associatedBindings = new ArrayList();
					bp._associatedBindings.add(binding);
					_bindingPoints.add(bp);
				}
			}
		}
	}

	public DragTracker getDragTracker(Request req) {
		// Drags on this part always start a marquee selection.
		return new MarqueeDragTracker();
	}
	
	public EditPart getTargetEditPart(Request request) {
		// Every request targets the system part itself, whatever its type.
		return this;
	}
	
	public void setModel(Object model) {
		super.setModel(model);
		// The model must be set first because fillBindingPoints reads it; repeated calls merge
		// into the existing list by outer element.
		fillBindingPoints();	// Update model, then update binding points
	}
	
	public void setParent(EditPart parent) {
		super.setParent(parent);
	}

	public void refreshAttachments() {
		AcmeSystem acmeSystem = (AcmeSystem) getModel();
		Vector attachments = Helper.getAttachments(acmeSystem);
		for (int i = 0; i < attachments.size(); i++) {
			AcmeAttachment attachment = (AcmeAttachment) attachments.elementAt(i);
			// Attachments with no registered edit part are skipped.
			AttachmentEditPart attachmentEditPart = (AttachmentEditPart) getRoot().getViewer().getEditPartRegistry().get(attachment);
			if (attachmentEditPart != null)
				attachmentEditPart.refreshVisuals();
		}
	}

	public void refresh() {
		super.refresh();
		SystemView sv = (SystemView) getFigure();
		if (sv != null) {
			Hashtable childLocations = sv.getChildLocations();
			// Only components and connectors whose names are keys in the location table are
			// refreshed again; with an empty or null table none are.
			if (childLocations != null && childLocations.size() > 0) {
				List children = getChildren();
				for(int i=0; i<children.size(); i++) {
					EditPart editPart = (EditPart) children.get(i);
					if (editPart instanceof ComponentEditPart) {
						ComponentEditPart cep = (ComponentEditPart) editPart;
						AcmeComponent ac = (AcmeComponent) cep.getModel();
						if (childLocations.containsKey(ac.getName()))
							editPart.refresh();
					}
					else if (editPart instanceof ConnectorEditPart) {
						ConnectorEditPart cep = (ConnectorEditPart) editPart;
						AcmeConnector ac = (AcmeConnector) cep.getModel();
						if (childLocations.containsKey(ac.getName()))
							editPart.refresh();
					}
				}
			}
		}
		// Runs even when the view is null or the location table is empty.
		refreshAttachments();
	}
}
