/*
 * Lays out a component and its ports on the system diagram. refreshVisuals gets the component's
 * center from the parent SystemView and takes the stored size or the visualization default. It can
 * grow that size until every normalized port offset fits, then sets the component's layout
 * constraint centered on that point. Each port figure is moved under the component's parent figure
 * and placed relative to the component center. Ports and their positions are paired by the same
 * index i. Finally the owning SystemEditPart refreshes its attachments, so that roles follow the
 * moved ports.
 */
package ValriLor.ui.editors.diagram.parts;

import ValriLor.ui.editors.diagram.figures.AcmeVisElement;
import ValriLor.ui.editors.diagram.figures.ComponentView;
import ValriLor.ui.editors.diagram.figures.ElementFigureFactory;
import ValriLor.ui.editors.diagram.figures.PortView;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.policies.ElementDirectEditPolicy;
import ValriLor.ui.editors.diagram.styles.ComponentVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;

import java.util.List;
import java.util.Vector;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;

public class ComponentEditPart extends ElementEditPart 
{			
	protected IFigure createFigure ()
	{
		if (getModel () == null)
			return null;
		
		// The figure gets both the model and a back reference to this part.
		AcmeVisElement f = (AcmeVisElement) ElementFigureFactory.createComponentView ();
		f.setModel ((AcmeElement) getModel ());
		f.setEditPart (this);
		return f;
	}

	protected void createEditPolicies ()
	{
		super.createEditPolicies ();
		// The direct edit policy is what lets the name be edited in place.
		installEditPolicy (EditPolicy.DIRECT_EDIT_ROLE, new ElementDirectEditPolicy ());
	}

	/**
	 * A direct edit request (the Rename action, or a click on the selected figure) opens a cell
	 * editor for the name.
	 */
	public void performRequest (Request request)
	{
		// Any other request type does nothing here; it is not passed to the superclass.
		if (RequestConstants.REQ_DIRECT_EDIT.equals (request.getType ()))
			new ElementDirectEditManager (this).show ();
	}

	/**
	 * Ports are not child edit parts here; their figures are placed by refreshVisuals instead.
	 */
	protected List getModelChildren ()
	{
		Vector	children = new Vector ();
		
		return children;
	}
	
	protected void refreshVisuals ()
	{
		if (getModel () == null)
			return;
		
		setModel (getModel ());
		
		ComponentView componentView = (ComponentView) getFigure ();
		
		// The component figure's parent is taken to be the SystemView, and the location it returns
		// is the center. A null location stops the refresh before any layout.
		SystemView systemView = (SystemView) componentView.getParent ();
		Point location = systemView.getElementLocation ((AcmeComponent) getModel ());
		if (location == null)
			return;

		Dimension preSize = componentView.getSize ();
		AcmeComponent acmeComponent = (AcmeComponent)getModel ();
		Dimension size = Helper.getSize (acmeComponent);
		if (size == null)
			size = componentView.getVisualization ().getSize ();

		// See if this component resizes to fit port locations.
		ComponentVisualization cv = null;
		Object vis = getVis ();
		if (vis instanceof ComponentVisualization)
			cv = (ComponentVisualization) vis;

		Vector ports = Helper.getChildrenByOrder (acmeComponent);
		
		// For every port, normalize its position inside the component bounding box. 
		Vector portPositions = systemView.normalizePortPositions (ports, acmeComponent);
		
		// Port offsets are measured from the center, so a port fits when twice its offset is
		// within the size. For example, with a size of 100x60 and a port at (55, 10), 110 > 100
		// sets growWider and the width becomes 110. Positions are then renormalized and checked
		// again.
		if (cv != null && cv.resizeToFitPorts ())
		{
			boolean growWider = false, growHigher = false;
		
			while (true)
			{
				growWider = growHigher = false;
				
				for (int i = 0; i < portPositions.size (); i ++)
				{
					Point pos = (Point) portPositions.get (i);
					if (! growWider && Math.abs (pos.x * 2) > size.width)
						growWider = true;
					if (! growHigher && Math.abs (pos.y * 2) > size.height)
						growHigher = true;
					if (growWider && growHigher)
						break;
				}
				
				// Grow in steps of 10 until every port fits.
				if (growWider || growHigher)
				{
					if (growWider)
						size.width += 10;
					if (growHigher)
						size.height += 10;
					// The grown size is saved on the component before the positions are recomputed
					// for it.
					Helper.setSize (acmeComponent, size);
					portPositions = systemView.normalizePortPositions (ports, acmeComponent);
				}
				if (! growWider && ! growHigher)
					break;
			}
		}
		
		// Converts the center to the top-left corner: a center of (200, 150) with size 100x60
		// gives (150, 120).
		location.x -= size.width / 2;
		location.y -= size.height / 2;

		// Set the bounds for this component under the current system.
		SystemEditPart se = (SystemEditPart) getRoot ().getViewer ().getEditPartRegistry ().get (((AcmeComponent) getModel ()).getParent ());
		Rectangle r = new Rectangle (location, size);
		((GraphicalEditPart)getParent ()).setLayoutConstraint (this, getFigure (), r);
  		
		// Set the bounds for ports under the component.
		for (int i = 0; i < ports.size (); i ++)
		{
			Object obj = ports.elementAt (i);
			if (obj instanceof AcmePort)
			{
				AcmePort port = (AcmePort) obj;
				PortEditPart portEditPart = (PortEditPart) getRoot ().getViewer ().getEditPartRegistry ().get (port);
				// A port with no registered edit part is skipped.
				if (portEditPart == null)
					continue;
				PortView portView = (PortView) portEditPart.getFigure ();
				
				// The port figure has the same parent as the component figure.
				if (portView.getParent () != getFigure ().getParent ())
					portView.setParent (getFigure ().getParent ());
				
				Point portLocation = (Point) portPositions.get (i);
				
				size.equals (preSize);
				
				portView.setModel (port);
					
				Dimension portSize = Helper.getSize (port);
				if (portSize == null)
					portSize = VisualStyleRegistry.getVisualization (port).getSize ();
				portView.setRelativeLocation (portLocation);
				// Turns the center-relative offset into an absolute top-left corner. With an
				// offset of (50, 0), a corner of (150, 120), size 100x60 and a 10x10 port: x =
				// 50+150+50-5 = 245 and y = 0+120+30-5 = 145. The port's center then lies on the
				// component's right edge at mid-height.
				portLocation.x = portLocation.x + location.x + size.width / 2 - portSize.width / 2;
				portLocation.y = portLocation.y + location.y + size.height / 2 - portSize.height / 2;
				portView.setLocation (portLocation);
				// The port's bounds after setLocation become its layout constraint in the same
				// parent as the component.
				r = portView.getBounds ();
				((GraphicalEditPart)getParent ()).setLayoutConstraint (portEditPart, portView, r);
			}
		}

		// The superclass refresh adds the tool tip.
		super.refreshVisuals ();
		
		// Refresh the attachments due to port movement.
		se.refreshAttachments ();
		
		se.getFigure ().repaint ();
	}
}
