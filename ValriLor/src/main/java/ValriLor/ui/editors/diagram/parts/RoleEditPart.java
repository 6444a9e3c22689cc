/*
 * Connection edit part for a role, drawn as a RoleView on the viewer's figure canvas. Its edit
 * policies depend on two things: whether the parent system part has a figure, which decides the
 * endpoint and node policies, and whether the figure uses Manhattan routing, which decides the
 * bendpoint policy. refreshBendpoints copies the figure's bendpoints into the routing constraint
 * under a RoleRouter. activateFigure caches the parent connector's edit part, and each
 * refreshVisuals asks that connector to refresh its roles first.
 */
package ValriLor.ui.editors.diagram.parts;

import ValriLor.ui.editors.diagram.figures.ElementFigureFactory;
import ValriLor.ui.editors.diagram.figures.RoleRouter;
import ValriLor.ui.editors.diagram.figures.RoleView;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.policies.ElementNodeEditPolicy;
import ValriLor.ui.editors.diagram.policies.RoleBendpointEditPolicy;
import ValriLor.ui.editors.diagram.policies.RoleEndpointEditPolicy;

import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ManhattanConnectionRouter;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public class RoleEditPart extends AbstractConnectionEditPart {

	/**
	 * Set by activateFigure from the viewer's registry; null before activation or when the role's
	 * parent is not a connector.
	 */
	private ConnectorEditPart _connectorEditPart = null;
	
	/*
	 * @see org.eclipse.gef.editparts.AbstractEditPart#createEditPolicies()
	 */
	protected void createEditPolicies() {
		// Delegates to the public updateEditPolicies so the first install and later updates follow
		// the same rules.
		updateEditPolicies();
	}

	public void updateEditPolicies() {
		EditPart parent = getParent();
		// If the parent is not a system part, the endpoint and node policies are left as they are
		// and only the bendpoint policy is refreshed.
		if (parent instanceof SystemEditPart) {
			SystemEditPart system = (SystemEditPart) parent;
			SystemView view = (SystemView) system.getFigure();
			if (view != null) {
				installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new RoleEndpointEditPolicy());
				installEditPolicy("GraphicalNodeEditPolciy", new ElementNodeEditPolicy());
			}
			else {
				if (getEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE) != null)
					removeEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE);
				if (getEditPolicy("GraphicalNodeEditPolciy") != null)
					removeEditPolicy("GraphicalNodeEditPolciy");
			}
		}
		refreshBendpointEditPolicy();
	}

	/*
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
	 */
	protected IFigure createFigure() {
		AcmeElement model = (AcmeElement) getModel();
		if (model == null)
			return null;
		
		RoleView f = (RoleView) ElementFigureFactory.createRoleView();
		f.setModel(model);
		f.setFigureCanvas((FigureCanvas) getViewer().getControl());
		return f;
	}

	/*
	 * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
	 */
	protected List getModelChildren() {
		Vector children = new Vector();
		return children;
	}


	/*
	 * @see org.eclipse.gef.editparts.AbstractConnectionEditPart#deactivateFigure()
	 */
	protected void deactivateFigure() {
	}
	
	/*
	 * @see org.eclipse.gef.editparts.AbstractConnectionEditPart#activateFigure()
	 */
	protected void activateFigure() {
		if (getModel() != null) {
			AcmeElement e = ((AcmeRole) getModel()).getParent();
			if (e instanceof AcmeConnector) {
				_connectorEditPart = (ConnectorEditPart) getRoot().getViewer().getEditPartRegistry().get((AcmeConnector) e);
				_connectorEditPart.refreshVisuals();
			}
		}
	}

	
	/**
	 * Sets a RoleRouter and the figure's bendpoints as routing constraint,
	 * unless Manhattan routing is in use.
	 */
	public void refreshBendpoints() {
		// A Manhattan router lays out its own path, so neither the RoleRouter nor the bendpoint
		// constraint is applied.
		if (getConnectionFigure().getConnectionRouter() instanceof ManhattanConnectionRouter)
			return;
		
		RoleRouter rr = new RoleRouter();

		RoleView rv = (RoleView) getFigure();
		rv.setConnectionRouter(rr);
		
		PointList modelConstraint = ((RoleView) getFigure()).getBendpoints();
		// Each point is wrapped in an AbsoluteBendpoint in order, so three points become three
		// bendpoints; with null bendpoints the existing routing constraint is left unchanged.
		if (modelConstraint != null) {
			List figureConstraint = new ArrayList();
			for (int i = 0; i < modelConstraint.size(); i++) {
				AbsoluteBendpoint abp = new AbsoluteBendpoint(modelConstraint
						.getPoint(i));
				figureConstraint.add(abp);
			}
			getConnectionFigure().setRoutingConstraint(figureConstraint);
		}
		rv.setEnd(rv.getEnd());	// Force refresh
	}

	/** 
	 * Adds/removes the connection bendpoint edit policy based on
	 * whether the connection router is a ManhattanConnectionRouter.
	 */
	private void refreshBendpointEditPolicy() {
		// Installing null under the bendpoints role clears it, so Manhattan-routed roles offer no
		// bendpoint dragging.
		if(getConnectionFigure().getConnectionRouter() instanceof ManhattanConnectionRouter)
			installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, null);
		else
			installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, new RoleBendpointEditPolicy());
	}
	
	public void refreshVisuals() {
		if (_connectorEditPart != null)
			_connectorEditPart.refreshRoles();
		super.refreshVisuals();
	}
}
