package ValriLor.ui.editors.diagram.parts;

import ValriLor.ui.editors.diagram.figures.BindingView;
import ValriLor.ui.editors.diagram.figures.ElementFigureFactory;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.policies.ElementEditPolicy;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * This class is an EditPart for a binding of a system, drawn as a connection
 * to its outer binding point.
 *
 */
public class BindingEditPart extends AbstractConnectionEditPart 
{
	protected void createEditPolicies() 
	{
		installEditPolicy (EditPolicy.COMPONENT_ROLE, new ElementEditPolicy ());
	}
	
	/**
	 * Returns no figure when there is no model or the binding has no inner end.
	 */
	protected IFigure createFigure ()
	{
		if (getModel () == null)
			return null;

		if (((SystemEditPart.Binding) getModel ())._binding.getInner () == null)
			return null;
		
		BindingView f = (BindingView) ElementFigureFactory.createBindingView ();
		SystemEditPart.Binding binding = (SystemEditPart.Binding) getModel();
		SystemEditPart.BindingPoint outer = binding._outer;
		// Use the registered binding point equal to the outer one.
		Map editPartMap = getRoot ().getViewer ().getEditPartRegistry ();
		Set modelSet = editPartMap.keySet ();
		Iterator iter = modelSet.iterator ();
		while (iter.hasNext ())
		{
			Object obj = iter.next ();
			if (obj.equals (outer))
			{
				binding._outer = (SystemEditPart.BindingPoint) obj;
				break;
			}
		}
		f.setModel (binding);
		return f;
	}

	/**
	 * The line takes its ends and style from the representation border of the system view.
	 */
	protected void refreshVisuals ()
	{
		((BindingView) getFigure ()).setEndPoints (((SystemView) ((GraphicalEditPart) getParent ()).getFigure ()).getComponentRepresentationBorder ());
	}

	protected void deactivateFigure ()
	{
		// The figure is not deactivated.
	}

	protected void activateFigure ()
	{
		// Only makes sure the figure is created.
		getFigure ();
	}
}
