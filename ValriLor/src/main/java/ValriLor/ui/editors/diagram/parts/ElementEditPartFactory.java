/*
 * Maps each model object to a new edit part by its runtime type and sets the model on it. A type
 * that is not listed gives null.
 */
package ValriLor.ui.editors.diagram.parts;

import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

/**
 *
 * This factory finds the kind of a given model and then creates the corresponding edit part for it.
 *
 */
public class ElementEditPartFactory implements EditPartFactory 
{
	public EditPart createEditPart(EditPart context, Object model) 
	{
	  EditPart child = null;

	   // The checks run in order and the first match wins, so a model of several listed types gets
	   // the part for the earliest one.
	   if (model instanceof AcmeComponent)
	    child = new ComponentEditPart ();
	  else if (model instanceof AcmeConnector)
	    child = new ConnectorEditPart ();
	  else if (model instanceof AcmeSystem)
	    child = new SystemEditPart ();
	  else if (model instanceof AcmePort)
	    child = new PortEditPart ();
	  else if (model instanceof AcmeRole)
	    child = new RoleEditPart ();
	  else if (model instanceof AcmeAttachment)
		child = new AttachmentEditPart ();
	  else if (model instanceof SystemEditPart.Binding)
	    child = new BindingEditPart ();
	  else if (model instanceof SystemEditPart.BindingPoint)
	    child = new BindingPointEditPart ();
	  else
	    return null;
	  
	  // The model is set before the part is returned, so getModel works when the part later
	  // creates its figure.
	  child.setModel (model);
	  
	  return child;
	}
}
