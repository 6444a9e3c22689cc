/*
 * Edit policy for a role connection: it supplies the role's selection handles, draws live feedback
 * while the role's end is dragged, turns delete requests into a DeleteElementCommand and selects
 * the role when a handle is pressed. The root Acme system is looked up lazily, in
 * addSelectionHandles or on the first drag feedback, and kept in _acmeSystem so its edit part can
 * be repainted. During a drag, each feedback call asks Helper for a selection distance and a new
 * end point and stores both on the RoleView; eraseConnectionMoveFeedback resets the distance to
 * -1. Each handle gets this policy as its mouse listener.
 */
package ValriLor.ui.editors.diagram.policies;

import ValriLor.core.ASContext;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.model.DeleteElementCommand;
import ValriLor.ui.editors.diagram.figures.RoleView;
import ValriLor.ui.editors.diagram.parts.RoleEditPart;
import ValriLor.ui.editors.diagram.parts.RoleMidHandle;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.views.DesignBrowser;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.handles.ConnectionHandle;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public class RoleEndpointEditPolicy extends ConnectionEndpointEditPolicy implements MouseListener {
	
	/**
	 * Root system of the host role, resolved once per policy instance and reused for registry
	 * lookups.
	 */
	private AcmeSystem _acmeSystem = null;
	private Point _currentRequestLocation = null;
	/**
	 * Hover countdown: mousePressed sets it to _HOVER_DELAY and removeSelectionHandles clears it
	 * to 0.
	 */
	private int _timer=0;
	private static boolean _locked = false;
	final static int _HOVER_DELAY = 8;

	@Override
	protected void addSelectionHandles() {
		super.addSelectionHandles();
		// Assumes the host is a RoleEditPart whose model is an AcmeRole.
		final RoleEditPart rep = (RoleEditPart) getHost();
		
		if (_acmeSystem == null) {
			AcmeRole role = (AcmeRole) rep.getModel();
			_acmeSystem = Helper.getRootAcmeSystem(role);
		}
	}
	
	/**
	 * The host figure must be a PolylineConnection; callers further cast it to RoleView.
	 */
	protected PolylineConnection getConnectionFigure() {
		return (PolylineConnection) ((GraphicalEditPart)getHost()).getFigure();
	}

	/**
	 * Restores the default line width of the role and resets the hover timer.
	 */
	@Override
	public void removeSelectionHandles() {
		super.removeSelectionHandles();

		getConnectionFigure().setLineWidth(1);
		_timer=0;
	}

	@Override
	protected void showConnectionMoveFeedback(ReconnectRequest request) {
		super.showConnectionMoveFeedback(request);
		
		// get edge
		RoleView roleView = (RoleView) getConnectionFigure();
		if (!roleView._isMoving) // just for the first time
			roleView._endBeforeMoving = roleView.getEnd();
		
		// The flag is set after the check, so only the first feedback call of a drag stores
		// _endBeforeMoving.
		roleView._isMoving = true;
			
		// With no viewer, for example on a detached host, the figure keeps whatever canvas it had.
		if(getHost().getRoot().getViewer() != null)
		{
			FigureCanvas canvas = ((FigureCanvas) getHost().getRoot().getViewer().getControl());
			roleView.setFigureCanvas(canvas);
			
		}

    	RoleEditPart rep = (RoleEditPart) request.getConnectionEditPart();
		Point offset = roleView.getOffset();
		Point botLeftCorn = roleView.getStart();
		Point topRightCorn = roleView.getEnd();
		
	 	// The zoom conversion below works on these copies, so the figure's own points stay
	 	// untouched and the originals can still be used for the end point.
	 	Point _offsetToScroll = offset.getCopy();
	 	Point _botLeftCornerOfRoleToScroll = botLeftCorn.getCopy();
	 	Point _topRightCornerOfRoleToScroll = topRightCorn.getCopy();
	 	Point location=request.getLocation();
	 	Point testingLocation=location.getCopy();
	 		 	

		RootEditPart rootEditPart = getHost().getRoot();
		if(rootEditPart instanceof ScalableFreeformRootEditPart)
		{
			
			ScalableFreeformRootEditPart scFreeformRoot = (ScalableFreeformRootEditPart)rootEditPart;
			ScalableFreeformLayeredPane scPane=null;
			ZoomManager z= scFreeformRoot.getZoomManager();
			
			
			// convert the copies between zoomed and unzoomed coordinates
			if((z!=null) && (z.getZoom()!=1))
			{
				scPane=z.getPane();
				scPane.translateToParent(_botLeftCornerOfRoleToScroll);
				scPane.translateToParent(_topRightCornerOfRoleToScroll);
				scPane.translateFromParent(_offsetToScroll);
				scPane.translateFromParent(testingLocation);
			}

				
		}
		
	    // Uses the zoomed corners with the raw request location and passes in the previous
	    // distance. The result is stored on the figure so the end point calculation below and the
	    // next feedback call can read it.
	    double selectionDist = Helper.calculateSelectionDistance(_botLeftCornerOfRoleToScroll, _topRightCornerOfRoleToScroll,
	    		location, roleView.getSelectionDistance(), offset);
	    roleView.setSelectionDistance(selectionDist);

	    // draw current edge position
		Point endPoint = Helper.calculateRoleEndPointFromSelection(botLeftCorn, topRightCorn,
				testingLocation, roleView.getSelectionDistance(), _offsetToScroll);
	    roleView.setEnd(endPoint);

	    // Covers a drag that starts before addSelectionHandles has run. rep is reassigned to the
	    // host here.
	    if (_acmeSystem == null) {
	    	rep = (RoleEditPart) getHost();
	    	AcmeRole role = (AcmeRole) rep.getModel();
			_acmeSystem = Helper.getRootAcmeSystem(role);
		}
	    // The registry is keyed by model object, so the system's edit part is found through its
	    // AcmeSystem.
	    SystemEditPart sep = (SystemEditPart)getHost().getRoot().getViewer().getEditPartRegistry().get(_acmeSystem);
	    
	    // The role is refreshed first, then the whole system figure is repainted so the moved end
	    // is redrawn.
	    rep.refreshVisuals();
	    sep.getFigure().repaint();
	    
	}

protected ConnectionHandle createSelectionHandle(int distanceFromTarget, boolean isOnSource) {
		return new RoleMidHandle((ConnectionEditPart)getHost(), isOnSource, distanceFromTarget);
	}

	/**
	 * One handle per integer distance from the target. Example: a 30x18 visualization gives
	 * objectRadius 30; a threshold of 150 is capped to 60. The first loop adds distances 10 to 60
	 * (51 handles) and the second adds 0 to 9 (10 handles), 61 in all.
	 */
	public List createSelectionHandles() {
		RoleView roleView = (RoleView) getConnectionFigure();
		ElementVisualization visStyle = roleView.getVisualization();

		Point start = roleView.getLastBendpoint();
		Point end = roleView.getEnd();
				
		Dimension size = visStyle.getSize();
		int objectRadius = size.width > size.height ? size.width : size.height;
						
		int selectionThreshold = getSelectionThreshold(start, end, size);
		if (selectionThreshold > objectRadius * 2)
			selectionThreshold = objectRadius * 2;
		
		List list = new ArrayList();
		// If the threshold is below objectRadius/3, this loop adds nothing and only the near-end
		// handles remain.
		for (int i = objectRadius/3; i <= selectionThreshold; i++) {
			ConnectionHandle handle = createSelectionHandle(i, false);
			handle.addMouseListener(this);
			list.add(handle);
		}
		// end node position
		for ( int i = 0; i < objectRadius/3; i++) {
			ConnectionHandle handle = createSelectionHandle(i, false);
			handle.addMouseListener(this);
			list.add(handle);
		}
		
		return list;
	}
	
	@Override
	public Command getCommand(Request request) {
		
		// Deletion removes the host's Acme element; every other request type goes to
		// ConnectionEndpointEditPolicy.
		if (RequestConstants.REQ_DELETE.equals(request.getType())) {
			DeleteElementCommand cmd = new DeleteElementCommand(getHost());
			
			cmd.setChild((AcmeElement) getHost().getModel());
			return cmd;
		}
		return super.getCommand(request);
	}

	@Override
	public void showTargetFeedback(Request request) {
		super.showTargetFeedback(request);
	}

	/**
	 * Half the distance from the last bendpoint to the end, capped at 15 times a third of the
	 * larger dimension. Example: size 30x18 and distance 400 give 200, capped to 15*10 = 150.
	 */
	private int getSelectionThreshold(final Point start, final Point end, final Dimension size) {
		int objectRadius = size.width > size.height ? size.width : size.height;
		objectRadius = objectRadius/3;
		int selectionThreshold = (int) start.getDistance(end) / 2;
		selectionThreshold = (selectionThreshold > 15*objectRadius ? 15*objectRadius: selectionThreshold);
		return selectionThreshold;
	}

	@Override
	public void eraseTargetFeedback(Request request) {
		super.eraseTargetFeedback(request);
	}

	/**
	 * The drag is over: the next drag of this role measures its own selection distance.
	 */
	@Override
	protected void eraseConnectionMoveFeedback(ReconnectRequest request) {
		super.eraseConnectionMoveFeedback(request);
		((RoleView) getConnectionFigure()).setSelectionDistance(-1);
	}


	private void dispatchNewSelection(AcmeElement acmeElement) {
		MultiPageAcmeEditor currentEditor = ASContext.current().getActiveEditor();
		currentEditor.addSelectionListenerToDesignBrowser();
		
    	DesignBrowser designBrowser = currentEditor.getDesignBrowser();
    	
    	SelectionChangedEvent evt = new SelectionChangedEvent((ISelectionProvider) getHost().getRoot().getViewer(), new StructuredSelection(acmeElement));
    	designBrowser.selectionChanged(evt);
    	
	}

	public void mouseReleased(MouseEvent me) {

	}

	/**
	 * Sets the hover timer and makes the role the selected edit part.
	 */
	public void mousePressed(MouseEvent me) {
		_timer = _HOVER_DELAY;
		GraphicalViewer viewer = (GraphicalViewer) getHost().getRoot().getViewer();

		// viewer.select replaces the current selection, so it is skipped when the host already
		// leads it, which keeps a multi-selection intact.
		int selectionSize = viewer.getSelectedEditParts().size();
		// select the role unless it is already the first selected edit part
    	if (selectionSize == 0 || selectionSize > 0 && viewer.getSelectedEditParts().get(0)!= getHost())
    		viewer.select(getHost());
	}
	



	public void mouseDoubleClicked(MouseEvent me) {

	}

	
	
}
