/*
 * Edit part for a SystemEditPart.BindingPoint model, drawn by a BindingPointView from the figure
 * factory. addNotify has the figure establish its connections before the superclass addNotify,
 * which is where GEF refreshes the part. That way the view already has its connections when
 * refreshVisuals places it on the representation border.
 */
package ValriLor.ui.editors.diagram.parts;

import ValriLor.ui.editors.diagram.figures.BindingPointView;
import ValriLor.ui.editors.diagram.figures.ElementFigureFactory;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.accessibility.AccessibleEvent;

/**
 * Edit part for a binding point.
 *
 */
public class BindingPointEditPart extends ElementEditPart
{
	protected AccessibleEditPart createAccessible() 
	{
		return new AbstractGraphicalEditPart.AccessibleGraphicalEditPart()
		{
			public void getName(AccessibleEvent e) 
			{
				// The same fixed name is used for every binding point, whatever its model.
				e.result = "Binding point";
			}
		};
	}

	protected IFigure createFigure() 
	{
		// A null model gives a null figure.
		if (getModel () == null)
			return null;
		BindingPointView f = (BindingPointView) ElementFigureFactory.createBindingPointView ();
		f.setModel ((SystemEditPart.BindingPoint) getModel ());
		return f;
	}
	
	/**
	 * Places the figure on the representation border, where the outer port sits on its component.
	 */
	protected void refreshVisuals ()
	{
		((BindingPointView) getFigure ()).adjustViewToRepresentation ();
	}

	public Command getCommand(Request req) 
	{
		return super.getCommand (req);
	}

	public void setParent(EditPart parent) 
	{
		super.setParent(parent);
	}
	
	public void establishConnections ()
	{
		// getFigure builds the figure on its first call, so this may be where the view is created.
		BindingPointView bpv = (BindingPointView) getFigure ();
		bpv.establishConnections ();
	}
	
	protected void createEditPolicies ()
	{
		super.createEditPolicies ();
	}

	public Object getAdapter (Class key)
	{
		return super.getAdapter (key);
	}
	
	public void addNotify() 
	{
	    establishConnections (); // This is done before refreshing visuals.
	    super.addNotify();
	}
}
