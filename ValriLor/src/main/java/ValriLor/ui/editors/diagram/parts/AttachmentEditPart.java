/*
 * Places the role end on the border of the port that an attachment joins, and can rotate the port
 * to face that role. The attachment draws nothing itself and has no children; all its work is done
 * in refreshVisuals. That method finds the role and port edit parts in the viewer's registry by
 * their model objects, and returns silently if either part or its figure is missing. It stores the
 * new end point, refreshes the role, and then checks the port's visualization to decide whether to
 * rotate the port.
 */
package ValriLor.ui.editors.diagram.parts;

import ValriLor.ui.editors.diagram.figures.PortView;
import ValriLor.ui.editors.diagram.figures.RoleView;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.PortVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;

import java.util.List;
import java.util.Vector;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.swt.accessibility.AccessibleEvent;

/**
 * This edit part represents an attachment. When a role is attached to a port, the role ends on the border
 * of the port.
 *
 */
public class AttachmentEditPart extends ElementEditPart 
{
	/**
	 * The accessible name is the attachment's qualified name.
	 */
	protected AccessibleEditPart createAccessible() 
	{
		return new AccessibleGraphicalEditPart()
		{
			public void getName(AccessibleEvent e) 
			{
				e.result = ((AcmeAttachment)getModel()).getQualifiedName();
			}
		};
	}

	public void activate ()
	{
		if (getModel () == null)
			return;
	}
	
	/**
	 * An empty figure, because the attachment's visible effect is on the role and port figures.
	 */
	protected IFigure createFigure() 
	{
		return new Figure ();
	}

	protected void refreshVisuals()
	{
		if (getModel () == null)
			return;

		AcmeAttachment attachment = (AcmeAttachment) getModel ();
		AcmePort port = attachment.getPort ();
		AcmeRole role = attachment.getRole ();
		// The registry maps model objects to edit parts, so a null result means the role has no
		// part yet and the geometry is left unchanged.
		RoleEditPart roleEditPart = (RoleEditPart) getRoot ().getViewer ().getEditPartRegistry ().get (role);
		if (roleEditPart == null)
			return;
		RoleView roleView = (RoleView) roleEditPart.getFigure ();
		if (roleView == null)
			return;
		PortEditPart portEditPart = (PortEditPart) getRoot ().getViewer ().getEditPartRegistry ().get (port);
		if (portEditPart == null)
			return;
		PortView portView = (PortView) portEditPart.getFigure ();
		if (portView == null)
			return;
		
		Rectangle portBounds = portView.getBounds ();
		// The role's _isMoving flag, set next, makes ConnectorEditPart.refreshRoles arrange the
		// existing bendpoints instead of laying them out anew.
		Point endPoint = Helper.calculateRoleEndPointFromPort (roleView.getStart (), portBounds);
				
		// Mark the role being moved.
		roleView._isMoving = true;
		
		// Make the role to be attached to the port.
		roleView.setEnd (endPoint);
		
		// The end point is also recorded as the role's location in the system view.
		SystemView.setLocation (role, endPoint);
		
		// Refresh the role now.
		roleEditPart.refreshVisuals ();

		// Align the port to the role if it is specified.
		ElementVisualization vis = VisualStyleRegistry.getVisualization (port);
		if (vis instanceof PortVisualization)
		{
			boolean alignPortWithAttachedRole = ((PortVisualization)vis).alignPort ();
			int orientation = ((PortVisualization)vis).getOrientation ();
			
			if (alignPortWithAttachedRole)
			{
				// This is the direction of the role's final segment, from its last bendpoint to
				// its end.
				Dimension diff = roleView.getEnd ().getDifference (roleView.getLastBendpoint ());
				
				// The angle is in radians in y-down coordinates: a segment pointing right (10, 0)
				// gives 0, one pointing down (0, 10) gives π/2, and orientation 1 turns the port
				// by a further π.
				double angle = Math.atan2 (diff.height, diff.width);
				if (orientation == 1)
					angle += Math.PI;
				
				portView.setRotation (angle);
			}
		}
	}
	
	protected List getModelChildren() 
	{
		Vector	children = new Vector ();
		
		return children;
	}
}
