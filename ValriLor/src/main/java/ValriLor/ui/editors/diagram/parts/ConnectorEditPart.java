/*
 * Places a connector on the system diagram and drags its roles along with it. refreshVisuals reads
 * the connector's center and size and shifts the center to a top-left corner. refreshRoles then
 * moves each role's start to the connector center, keeps the role's vector and rebuilds its
 * bendpoints. After that, refreshAttachments lets each attachment snap the role end onto its port.
 * The fields are written by refreshVisuals, and refreshRoles relies on _location and _size already
 * being set there.
 */
package ValriLor.ui.editors.diagram.parts;

import ValriLor.ui.editors.diagram.figures.AcmeVisElement;
import ValriLor.ui.editors.diagram.figures.ConnectorView;
import ValriLor.ui.editors.diagram.figures.ElementFigureFactory;
import ValriLor.ui.editors.diagram.figures.RoleView;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.policies.ElementDirectEditPolicy;
import ValriLor.ui.editors.diagram.styles.ConnectorVisualization;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeRole;

import java.util.List;
import java.util.Vector;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;

/**
 * A connector corresponds to a group of roles connecting components.
 *
 */
public class ConnectorEditPart  extends ElementEditPart 
{
	/**
	 * These hold the state shared between refreshVisuals and refreshRoles: the connector, its
	 * top-left location and size, and the system view that holds the roles.
	 */
	private AcmeConnector _acmeConnector = null;
	private Dimension _size = null;
	private Point _location = null;
	private SystemView _sv = null;
	
	protected IFigure createFigure() 
	{
		if (getModel () == null)
			return null;		
		
		AcmeVisElement f = (AcmeVisElement) ElementFigureFactory.createConnectorView ();
		f.setModel ((AcmeElement) getModel ());
		f.setEditPart (this);
		return f;
	}
	
	protected void createEditPolicies ()
	{
		super.createEditPolicies ();
		installEditPolicy (EditPolicy.DIRECT_EDIT_ROLE, new ElementDirectEditPolicy ());
	}

	/**
	 * A direct edit request (the Rename action, or a click on the selected figure) opens a cell
	 * editor for the name.
	 */
	public void performRequest (Request request)
	{
		if (RequestConstants.REQ_DIRECT_EDIT.equals (request.getType ()))
			new ElementDirectEditManager (this).show ();
	}

	protected void refreshVisuals ()
	{
		if (getModel () == null)
			return;		
		
		_location = SystemView.getLocation ((AcmeConnector)getModel (), true);
		ConnectorView connectorView = (ConnectorView) getFigure ();
		_size = Helper.getSize ((AcmeConnector) getModel ());
		if (_size == null)
			_size = connectorView.getVisualization ().getSize ();
		
		// The owning system's edit part is found by the connector's parent model and is used for
		// the repaint.
		SystemEditPart se = (SystemEditPart) getRoot ().getViewer ().getEditPartRegistry ().get (((AcmeConnector) getModel ()).getParent ());
		// If either value is missing, no layout or role refresh happens, but the superclass still
		// sets the tool tip.
		if (_size != null && _location != null)
		{
			// For example, a center of (300, 200) with size 40x20 gives (280, 190); refreshRoles
			// adds half the size back, so the role start is (300, 200).
			_location.translate (-_size.width / 2, -_size.height / 2);
			Rectangle r = new Rectangle (_location, _size);
			_acmeConnector = (AcmeConnector) getModel ();
			// Refresh roles and attachments that are attached to this connector.
			refreshRoles ();				 			
			// This runs after refreshRoles, so the port-border end set by each attachment replaces
			// the translated end.
			refreshAttachments ();
			((GraphicalEditPart)getParent ()).setLayoutConstraint (this, getFigure (), r);
		}
		
		super.refreshVisuals ();
		
		// Repaint the containing system.
		se.getFigure ().repaint ();
	}

	/**
	 * Uses _location and _size from the last refreshVisuals.
	 */
	public void refreshRoles()
	{
		if (_acmeConnector == null)
			_acmeConnector = (AcmeConnector) getModel ();
		
		Vector roles = Helper.getChildren (_acmeConnector);
		// Rules are matched to roles by index; a role with no matching entry gets a null rule.
		List ruleList = Helper.getRoleRouteRules (roles, _acmeConnector);
		
		for (int i = 0; i < roles.size (); i ++)
		{
			AcmeRole role = (AcmeRole) roles.elementAt (i);
			ConnectorVisualization.RoleRouteRule rule = null;
			if (ruleList != null && ruleList.size () > i)
				rule = (ConnectorVisualization.RoleRouteRule) ruleList.get (i);
			RoleEditPart roleEditPart = (RoleEditPart) getRoot ().getViewer ().getEditPartRegistry ().get (role);
			
			if (roleEditPart != null)
			{
				RoleView roleView = (RoleView) roleEditPart.getFigure ();
				
				_sv = (SystemView) roleView.getParent ();
				// A role figure with no parent ends the whole loop, so the remaining roles are
				// left unchanged.
				if (_sv == null)
					return;
				Dimension diff = roleView.getEnd ().getDifference (roleView.getStart ());
				
				// Move the role start to the connector center, keeping the role's extent.
				Point roleEndBeforeMoving = roleView.getEnd ().getCopy ();
				Point roleStart = new Point (_location.x + _size.width / 2, _location.y + _size.height / 2);
				// For example, an old start of (100, 100) and end of (160, 130) give a diff of
				// (60, 30); with the center at (300, 200) the new end is (360, 230).
				Point roleEnd = roleStart.getCopy ().translate (diff);
				roleView.setStart (roleStart);
				// The last argument is how far the end moved: (360, 230) minus (160, 130) gives
				// (200, 100).
				PointList bendPoints = _sv.getBendpoints (role, roleStart, roleEnd, roleEnd.getDifference (roleEndBeforeMoving));
			
				// While the role or one of its bendpoints is being dragged, the existing
				// bendpoints are arranged; otherwise they are laid out afresh.
				if (roleView._isBendpointMoving || roleView._isMoving)
					bendPoints = _sv.arrangeBendpoints (role, bendPoints, roleStart, roleEnd);
				else
					bendPoints = _sv.layoutBendpoints (role, bendPoints, roleStart, roleEnd);
				SystemView.cleanBendpoints (bendPoints, roleStart, roleEnd);
				
				roleView.setBendpoints (bendPoints);
				// The bendpoints are set and refreshed before the new end is applied.
				roleEditPart.refreshBendpoints ();
				roleView.setEnd (roleEnd);
			}
		}
	}
	
	
  /**
   * A role with no attachment, or whose attachment has no registered edit part, is skipped.
   */
  private void refreshAttachments ()
  {
    // Refresh the attachments of the roles of this connector.
    Vector roles = Helper.getChildren (_acmeConnector);

    for (int i = 0; i < roles.size (); i ++)
    {
      AcmeRole role = (AcmeRole) roles.elementAt (i);
      AcmeAttachment attachment = Helper.findAttachment (role);
      if (attachment != null) {
        AttachmentEditPart attachmentEditPart = (AttachmentEditPart) getRoot ().getViewer ().getEditPartRegistry ().get (attachment);
        if (attachmentEditPart != null) {
          attachmentEditPart.refreshVisuals ();
        }
      }
    }
  }

	/**
	 * Roles are not child parts of the connector; they are moved from refreshRoles.
	 */
	protected List getModelChildren() 
	{
		Vector	children = new Vector ();
		return children;
	
	}
}
