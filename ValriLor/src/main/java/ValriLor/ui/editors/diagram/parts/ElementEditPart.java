/*
 * Common base for the element edit parts. It installs the component and graphical node policies
 * and ignores repeated activate or deactivate calls. In refreshVisuals it sets a tool tip for
 * every AcmeElement model that is not a system. All four anchor methods return null, so these
 * parts supply no connection anchors. getVis gives subclasses the visualization of their figure.
 */
package ValriLor.ui.editors.diagram.parts;

import ValriLor.ui.editors.diagram.figures.AcmeVisElement;
import ValriLor.ui.editors.diagram.policies.ElementEditPolicy;
import ValriLor.ui.editors.diagram.policies.ElementNodeEditPolicy;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.util.DesignEvaluationCache;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeSystem;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 *
 * This class is the main class for all edit parts. It is for an AcmeElement.
 *	
 */
public abstract class ElementEditPart
	extends AbstractGraphicalEditPart
	implements NodeEditPart
{  		
	private IFigure toolTipFigure;

	private DesignEvaluationCache _cache;

	protected void createEditPolicies() 
	{		
	  installEditPolicy (EditPolicy.COMPONENT_ROLE, new ElementEditPolicy ());
	  // The role key string is used as written; installing another policy with the same key
	  // replaces this one.
	  installEditPolicy("GraphicalNodeEditPolciy", new ElementNodeEditPolicy());
	}
	
	/**	Activates this part unless it is already active.
	*/
	public void activate() 
	{		
		if (isActive())
			return;
		super.activate();
	}
	
	/**	Deactivates this part unless it is already inactive.
	 */
	public void deactivate()
	{
		if (!isActive())
			return;
		super.deactivate();
	}
	
	public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) 
	{
		return null;
	}

	public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) 
	{
		return null;
	}	
	
	public ConnectionAnchor getSourceConnectionAnchor(Request request) 
	{
		return null;
	}

	public ConnectionAnchor getTargetConnectionAnchor(Request request) 
	{
		return null;
	}


	/**
	 * A new Label is built on each call and replaces the figure's previous tool tip. For a binding
	 * point model, the outer element's qualified name replaces the text.
	 */
	protected void configureToolTip() 
	{
		Label tt = new Label();
		tt.setText(((AcmeElement) getModel()).getQualifiedName());
		if (getModel() instanceof SystemEditPart.BindingPoint)
			tt.setText(((SystemEditPart.BindingPoint) getModel())._outer.getQualifiedName());
		toolTipFigure = tt;
		getFigure().setToolTip(tt);
	}

	
	
	protected void refreshVisuals() 
	{
		// A model that is not an AcmeElement returns here, and the superclass refresh is skipped.
		if(!(getModel() instanceof AcmeElement))
		{
			return;
		}
		
		// Systems get no tool tip.
		AcmeElement elem = (AcmeElement)getModel();
		if (!(elem instanceof AcmeSystem))
		{
			configureToolTip ();
		}
		
		super.refreshVisuals();
	}
	
	/**
	 * Returns null when the figure is not an AcmeVisElement; calling getFigure creates the figure
	 * if it does not exist yet.
	 */
	public ElementVisualization getVis ()
	{
		if (getFigure () instanceof AcmeVisElement)
			return ((AcmeVisElement) getFigure ()).getVisualization ();
		else
			return null;
	}
}
