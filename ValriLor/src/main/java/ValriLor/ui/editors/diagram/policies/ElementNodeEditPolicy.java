/*
 * Controls how role connections are dragged onto ports in the diagram. Creating a connection or
 * moving a source end is refused with null commands. Reconnecting a role's target end yields a
 * MoveRoleCommand. That path converts the drop point for zoom, recomputes where the role end
 * lands, and scans the ports of the root AcmeSystem for one whose figure contains that point. The
 * root system is cached in a field, filled either on the first reconnect or on a selection hover
 * over an element part.
 */
package ValriLor.ui.editors.diagram.policies;

import ValriLor.ui.editors.diagram.actions.MoveRoleCommand;
import ValriLor.ui.editors.diagram.figures.ElementFigureFactory;
import ValriLor.ui.editors.diagram.figures.PortView;
import ValriLor.ui.editors.diagram.figures.RoleView;
import ValriLor.ui.editors.diagram.parts.ElementEditPart;
import ValriLor.ui.editors.diagram.parts.PortEditPart;
import ValriLor.ui.editors.diagram.parts.RoleEditPart;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import java.util.Vector;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;

public class ElementNodeEditPolicy extends GraphicalNodeEditPolicy {
	
	/**
	 * Root system of the diagram, looked up lazily and then reused. Both the reconnect path and
	 * hover feedback set it only while it is still null.
	 */
	private AcmeSystem _acmeSystem = null;

	
    /**
     * Feedback line drawn while a connection is dragged. It reuses the role figure, so the
     * factory's result must be a PolylineConnection for the cast to succeed.
     */
    protected Connection createDummyConnection(Request req) {
    	
    	PolylineConnection conn = (PolylineConnection)ElementFigureFactory.createRoleView();
    	return conn;
	}

   /**
    * Returning null for both creation steps means no new connection can be drawn through this
    * policy.
    */
   protected Command getConnectionCompleteCommand(CreateConnectionRequest request) {
       return null;
   }

   protected Command getConnectionCreateCommand(CreateConnectionRequest request) {
       return null;
   }

    /**
     * Need to do the necessary operation to move and connect a role end to a port
     */
   protected Command getReconnectTargetCommand(ReconnectRequest request) {
    	
    	ConnectionEditPart ep = request.getConnectionEditPart();
    	// Only role connections can be moved onto a port; other connection parts get no command.
    	if (!(ep instanceof RoleEditPart)) 
    		return null;
    	
    	RoleEditPart roleEditPart = (RoleEditPart) request.getConnectionEditPart();
    	// Get the role being reconnected/moved.
    	
    	RoleView roleView = (RoleView)roleEditPart.getFigure();
    	
    	// The first reconnect finds the root system from the role's model.
    	if(_acmeSystem == null){
    		AcmeRole role = (AcmeRole) roleEditPart.getModel();
    		_acmeSystem = Helper.getRootAcmeSystem(role);
    	}
    	
    	// Without a root system there are no ports to search, so the reconnect is refused.
    	if(_acmeSystem == null)
    		return null;
    		
    	boolean isInPort = false;
    	boolean isInAvailablePort = false;
       
    	Point zoomedOffset = roleView.getOffset();  // Return role offset
    	Point start = roleView.getStart();          // Return role start
    	Point end = roleView.getEnd();              // Return role end
    	// The originals stay untouched and only these copies are converted. That way the start,
    	// end, offset and drop point are each available both zoomed and unzoomed.
    	Point offset = zoomedOffset.getCopy();      // Type is Point
    	Point zoomedStart = start.getCopy();        // Type is Point
    	Point zoomedEnd = end.getCopy();            // Type is Point
        Point zoomedLocation = request.getLocation();	
    	Point location = zoomedLocation.getCopy();
    	
        // Adjust start and end to pick up new zoom values
		RootEditPart root = getHost().getRoot();
		// Conversion happens only under a scalable root; otherwise the copies keep the original
		// values. At zoom 2, for example, a start of (10,10) becomes (20,20) in zoomedStart, and a
		// drop point of (40,60) becomes (20,30) in location.
		if (root instanceof ScalableFreeformRootEditPart) {
			ScalableFreeformRootEditPart scalableRoot = ((ScalableFreeformRootEditPart)root);
			ScalableFreeformLayeredPane scalablePane = scalableRoot.getZoomManager().getPane();

			scalablePane.translateToParent(zoomedStart);
			scalablePane.translateToParent(zoomedEnd);
			scalablePane.translateFromParent(offset);
			scalablePane.translateFromParent(location);
		}
	  
		// Calculate the selection distance;
		roleView.setSelectionDistance(Helper.calculateSelectionDistance(zoomedStart, zoomedEnd, zoomedLocation,
				roleView.getSelectionDistance(), zoomedOffset));
		
		// get new location.
		location = Helper.calculateRoleEndPointFromSelection(start, end, location, roleView.getSelectionDistance(), offset);
		
		// look for a port containing the new location and check whether it is available.
		Vector ports = Helper.getPorts(_acmeSystem);
		AcmePort port = null;
		PortEditPart portEditPart = null;
		// Ports are tried in the order getPorts returns them. The scan stops at the first port
		// whose figure bounds contain the computed location, so where ports overlap, the earlier
		// one wins.
		for(int i = 0; i < ports.size(); i++){
			port = (AcmePort) ports.get(i);
			portEditPart = (PortEditPart)getHost().getRoot().getViewer().getEditPartRegistry().get(port);
			// Ports with no registered edit part, or no figure, are skipped.
			if(portEditPart != null){
				PortView portView = (PortView) portEditPart.getFigure();
				if(portView != null){
					Rectangle rec = portView.getBounds();
					if(rec.contains(location)){
						isInPort = true;
						// Availability is checked only for the port that contains the point.
						isInAvailablePort = Helper.isAvailablePort(port);
						break;
					}
				}
			}
		}
		
		// The default target is the root system's edit part. It is replaced only on a hit, because
		// after a miss portEditPart still holds the last port examined.
		EditPart editPart = (EditPart)getHost().getRoot().getViewer().getEditPartRegistry().get(_acmeSystem);
		if(isInPort){
			editPart = portEditPart;
		}
		
		// For example, a drop inside an occupied port passes the port's part with true and false,
		// while a drop on empty space passes the system part with false and false.
		MoveRoleCommand cmd = new MoveRoleCommand(editPart, isInPort, isInAvailablePort);
	    cmd.setLocation(location);
		cmd.setRoleEditPart(roleEditPart);
        return cmd;
    }


   /**
    * Moving a role's source end is refused.
    */
   protected Command getReconnectSourceCommand(ReconnectRequest request) {
       return null;
   }
   
   public void showTargetFeedback(Request request){
	   super.showTargetFeedback(request);
	   
	   // A hover over an element part is used only to cache the root system early. The superclass
	   // feedback above runs for every request.
	   if(REQ_SELECTION_HOVER.equals(request.getType())){
		   if(!(getHost() instanceof ElementEditPart))
			   return;

		   if(_acmeSystem == null){
			   ElementEditPart editPart = (ElementEditPart)getHost();
			   if(editPart.getModel() instanceof AcmeElement){
				   AcmeElement element = (AcmeElement)editPart.getModel();
				   _acmeSystem = Helper.getRootAcmeSystem(element);
			   }
			   else if(editPart.getModel() instanceof SystemEditPart.BindingPoint){
				   SystemEditPart.BindingPoint bp = (SystemEditPart.BindingPoint)editPart.getModel();
				   _acmeSystem = Helper.getRootAcmeSystem(bp._outer);
			   }
		   }
	   }
   }

}
