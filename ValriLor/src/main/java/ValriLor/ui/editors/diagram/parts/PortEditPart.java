/*
 * Creates the figure for a port and keeps the owning component's edit part refreshed with it.
 * createFigure builds a PortView bound to this part and the port, and registers this part as a
 * listener on the port's visualization. When the port's parent is a component, createFigure also
 * finds that component's edit part in the viewer's registry and refreshes it. refreshVisuals then
 * repaints that parent part before the port itself. propertyChange registers again under the same
 * key and refreshes when a reset event arrives. Ports have no model children.
 */
package ValriLor.ui.editors.diagram.parts;

import ValriLor.ui.editors.diagram.figures.ElementFigureFactory;
import ValriLor.ui.editors.diagram.figures.PortView;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;

import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;

import org.eclipse.draw2d.IFigure;

/*
 * Edit part for an AcmePort.
 */
public class PortEditPart extends ElementEditPart implements PropertyChangeListener {

	AcmeComponent _parentComponent;

	/**
	 * Stays null when the port's parent is not a component, which is why refreshVisuals checks it
	 * before use.
	 */
	ComponentEditPart _parentEditPart;
	
	/**
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
	 */
	protected IFigure createFigure() {
		if (getModel() == null)
			return null;
		
		PortView f = (PortView) ElementFigureFactory.createPortView();
		f.setEditPart(this);
		AcmePort model = (AcmePort) getModel();
		f.setModel(model);
		
		// Register to receive notification when viewstyle changes
		ElementVisualization vis = VisualStyleRegistry.getVisualization(model);
		// The listener key is the port's qualified name plus "r"; propertyChange registers with
		// this same key.
		vis.addPropertyChangeListener(model.getQualifiedName() + "r", this);
		
		// Keep the parent component's edit part so it is refreshed together
		// with this port
		AcmeElement e = ((AcmePort) getModel()).getParent();
		if (e instanceof AcmeComponent) {
			_parentComponent = (AcmeComponent) e;
			_parentEditPart = (ComponentEditPart) getRoot().getViewer().getEditPartRegistry().get(_parentComponent);
			_parentEditPart.refreshVisuals();
		}
		
		return f;
	}
	
	protected void refreshVisuals() {
		if (_parentEditPart != null)
			_parentEditPart.refreshVisuals();
		super.refreshVisuals();
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
	 */
	protected List getModelChildren() {
		Vector children = new Vector();
		return children;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Viewstyles were reset, so re-register to listen for property changes
		if (evt.getPropertyName().equals("$VisReset$")) {
			AcmePort model = (AcmePort) getModel();
			ElementVisualization vis = VisualStyleRegistry.getVisualization(model);
			vis.addPropertyChangeListener(model.getQualifiedName() + "r", this);
			refreshVisuals();
		}
	}
}
