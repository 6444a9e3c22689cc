package ValriLor.ui.editors.diagram.policies;

import ValriLor.model.BendpointCommand;
import ValriLor.model.CreateBendpointCommand;
import ValriLor.model.DeleteBendpointCommand;
import ValriLor.model.MoveBendpointCommand;
import ValriLor.ui.editors.diagram.figures.RoleView;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.parts.RoleEditPart;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gef.handles.BendpointCreationHandle;
import org.eclipse.gef.handles.BendpointMoveHandle;
import org.eclipse.gef.requests.BendpointRequest;

/**
 * EditPolicy for RoleEditPart's.Derived from BendpointEditPolicy.
 * Follows the command pattern.
 * 
 */
public class RoleBendpointEditPolicy extends BendpointEditPolicy {
	private AcmeSystem _acmeSystem = null;

   /**
    * Creates a BendpointCommand using the AcmeRole model object and location of the creation of the bendpoint
    * @param request The bendpoint request from the EditPart
    */
   protected Command getCreateBendpointCommand(BendpointRequest request) {
       // The command carries the new point in connection-relative coordinates plus its offsets
       // from both role ends.
       CreateBendpointCommand com = new CreateBendpointCommand();
   
       Point p = request.getLocation();
       
       Connection conn = getConnection();
	   RoleEditPart ep = ((RoleEditPart)getHost());
	   com.setEditPart(ep);
	   
       // translateToRelative converts p in place, so the location given to the command is already
       // relative.
       conn.translateToRelative(p);	   
       com.setLocation(p);
       
       Point ref1 = ((RoleView)getConnection()).getStart();
       Point ref2 = ((RoleView)getConnection()).getEnd();
       
       // The ends are converted the same way, so the differences compare points in one coordinate
       // space.
       conn.translateToRelative(ref1);
       conn.translateToRelative(ref2);
       
       // Each difference is p minus the end. For example, p (50,40), start (10,10) and end (90,70)
       // give (40,30) and (-40,-30).
       com.setRelativeDimensions(p.getDifference(ref1), p.getDifference(ref2));
       com.setRole((AcmeRole) request.getSource().getModel());
       com.setIndex(request.getIndex());
       com.setRoleStart(ref1);
       com.setRoleEnd(ref2);

       return com;
   }
   
   
   /**
    * Creates a MoveBendpointCommand using new location
    * @param request The request object from the EditPart
    */
   protected Command getMoveBendpointCommand(BendpointRequest request) {
	  AcmeRole role = (AcmeRole) request.getSource().getModel();
       
       MoveBendpointCommand com = new MoveBendpointCommand();

       Point p = request.getLocation();
       
       Connection conn = getConnection();
       conn.translateToRelative(p);
       com.setLocation(p);
       com.setEditPart((RoleEditPart)getHost());
       
       Point ref1 = ((RoleView)getConnection()).getStart();
       Point ref2 = ((RoleView)getConnection()).getEnd();
       
       conn.translateToRelative(ref1);
       conn.translateToRelative(ref2);
       
       com.setRelativeDimensions(p.getDifference(ref1), p.getDifference(ref2));
      	
       com.setRole(role);
       com.setIndex(request.getIndex());
       
       return com;
   }
   
   
   /**
    * Creates a DeleteBendpointCommand using the AcmeRole model object and location of creation
    * @param request The request object from the EditPart
    */
   protected Command getDeleteBendpointCommand(BendpointRequest request) {
       // A delete records only role, index and the request location, with no coordinate conversion
       // or offsets.
       BendpointCommand com = new DeleteBendpointCommand();
       Point p = request.getLocation();
       com.setLocation(p);
       com.setRole((AcmeRole) (request.getSource().getModel()));
       com.setIndex(request.getIndex());
       return com;
   }
   
   
   /**
    * Selection feedback is not erased
    */
   public void eraseTargetFeedback(Request request) {
       // No feedback is erased for any request type.
       if (REQ_SELECTION.equals(request.getType())){
       }
   }

   protected void addSelectionHandles(){
	   super.addSelectionHandles();
	   
	   RoleEditPart roleEditPart = (RoleEditPart) getHost();
	   // The root system is resolved once, on the first time handles are added, and then kept.
	   if(_acmeSystem == null){
		   AcmeRole role = (AcmeRole) roleEditPart.getModel();
		   _acmeSystem = Helper.getRootAcmeSystem(role);
	   }
	}
   
   /**
	    * Auxillary method to add bendpoint to a role
	    * @param request The bendpoint request from the EditPart
	    */
	   protected synchronized void showCreateBendpointFeedback(BendpointRequest request) {
		   
		   RoleView rv = ((RoleView)getConnection());
		   SystemView sv = ((SystemView)rv.getParent());		  

		   // Returns at once while the view's _isBendpointBeingCreated flag is set.
		   if(rv._isBendpointBeingCreated == true)
			   return;
		   
		   // The canvas is handed to the view only when the host is attached to a viewer.
		   if(getHost().getRoot().getViewer() != null){
				FigureCanvas figureCanvas = (FigureCanvas) getHost().getRoot().getViewer().getControl();
				rv.setFigureCanvas(figureCanvas);
		   }
		   
		   
		   Point zoomedOffset = rv.getOffset();
		   Point start = rv.getStart();
		   Point end = rv.getEnd();
		   Point offset = zoomedOffset.getCopy();
		   Point zoomedStart = start.getCopy();
		   Point zoomedEnd = end.getCopy();
		   Point zoomedLocation = request.getLocation();	
		   Point location = zoomedLocation.getCopy();

		   //Adjust start and end to pick up new zoom values
		   RootEditPart root = getHost().getRoot();
			if (root instanceof ScalableFreeformRootEditPart) {
				ScalableFreeformRootEditPart scalableRoot = ((ScalableFreeformRootEditPart)root);
				ScalableFreeformLayeredPane scalablePane = null;
				ZoomManager zm = scalableRoot.getZoomManager();

				// Conversion is skipped at 100% zoom, where pane and parent coordinates coincide.
				if (zm != null && zm.getZoom() != 1.) {
					scalablePane = zm.getPane();
					scalablePane.translateToParent(zoomedStart);
					scalablePane.translateToParent(zoomedEnd);
					scalablePane.translateFromParent(offset);
					scalablePane.translateFromParent(location);
				}
		   }
		   
		  // Create feedback uses the unconverted start and end as references. Move feedback uses
		  // the converted copies.
		  Point ref1 = start;
		  Point ref2 = end;
		  
		  AcmeRole role =  (AcmeRole) request.getSource().getModel();
		  int i = request.getIndex();
		   
		  // The first call of a drag only sets the flag. Later calls remove the bendpoint at index
		  // i before adding it again at the new position.
		  if(rv._isBendpointMoving == true){
			  Helper.removeBendpoint(role, i, ref1, ref2);
		  }
		  else{
			  rv._isBendpointMoving = true;				   
		  }
		  
		  // The existing bendpoints are read and ordered relative to the ends before the new one
		  // is inserted.
		  PointList bendpoints = sv.getBendpoints(role, ref1, ref2, null);			 
		  bendpoints = sv.arrangeBendpoints(role, bendpoints, ref1,ref2);
		  		  				  
		  Dimension diff = new Dimension();
		  diff.height = offset.y;
		  diff.width = offset.x;

		  // The new position is the converted location shifted by the converted offset. For example,
		  // location (100,80) with offset (5,-3) gives (105,77).
		  Point realPosition = location.getCopy();	  
		  realPosition = realPosition.translate(diff);
		   
		  bendpoints = Helper.addBendpoint(role, i, realPosition, ref1, ref2, bendpoints);

		  // Direction of the bendpoints may have changed so arrange them now.
		  sv.arrangeBendpoints(role, bendpoints, ref1,ref2);
		  
		  // Writing the list back to the model and refreshing the host is what redraws the role
		  // during the drag.
		  Helper.setBendpoints(role, bendpoints);        
		  ((RoleEditPart)getHost()).refresh();
		   
		
	}
   
	   
	   /**
	    * Auxillary method to move a bendpoint around
	    * @param request The bendpoint request from the EditPart
	    */
	   protected synchronized void showMoveBendpointFeedback(BendpointRequest request) {
		   
		   RoleView rv = ((RoleView)getConnection());
		   SystemView sv = ((SystemView)rv.getParent());		   
		   
		   // Marks the role as having a bendpoint in motion; create feedback checks the same flag.
		   rv._isBendpointMoving = true;
		      
		   if(getHost().getRoot().getViewer() != null){
				FigureCanvas figureCanvas = (FigureCanvas) getHost().getRoot().getViewer().getControl();
				rv.setFigureCanvas(figureCanvas);
		   }
		   
		   
		   Point zoomedOffset = rv.getOffset();
		   Point start = rv.getStart();
		   Point end = rv.getEnd();
		   Point offset = zoomedOffset.getCopy();
		   Point zoomedStart = start.getCopy();
		   Point zoomedEnd = end.getCopy();
		   Point zoomedLocation = request.getLocation();	
		   Point location = zoomedLocation.getCopy();

		   //Adjust start and end to pick up new zoom values
		   RootEditPart root = getHost().getRoot();
			if (root instanceof ScalableFreeformRootEditPart) {
				ScalableFreeformRootEditPart scalableRoot = ((ScalableFreeformRootEditPart)root);
				ScalableFreeformLayeredPane scalablePane = null;
				ZoomManager zm = scalableRoot.getZoomManager();

				if (zm != null && zm.getZoom() != 1.) {
					scalablePane = zm.getPane();
					scalablePane.translateToParent(zoomedStart);
					scalablePane.translateToParent(zoomedEnd);
					scalablePane.translateFromParent(offset);
					scalablePane.translateFromParent(location);
				}
		   }
		   
		   
		   Point ref1 = zoomedStart;
		   Point ref2 = zoomedEnd;
		   
		   AcmeRole role =  (AcmeRole) request.getSource().getModel();
		   int i = request.getIndex();
		   
		   PointList bendpoints = sv.getBendpoints(role, ref1, ref2, null);
		   
		   bendpoints = sv.arrangeBendpoints(role, bendpoints, ref1,ref2);

		   Dimension diff = new Dimension();
		   diff.height = offset.y;
		   diff.width = offset.x;
		   
		   Point realPosition = location.getCopy();	  
		   realPosition = realPosition.translate(diff);
		  		   
		   // Replaces the bendpoint at index i rather than inserting a new one.
		   bendpoints = Helper.setBendpoint(role, i, realPosition, bendpoints);
		   
		   // Direction of the bendpoints may have changed so arrange them now
		   bendpoints = sv.arrangeBendpoints(role, bendpoints, ref1,ref2);
		    
		   Helper.setBendpoints(role, bendpoints);  // Update ACME system.
		   ((RoleEditPart)getHost()).refresh();

	}
	   
   
    
   public void removeSelectionHandles() {
       super.removeSelectionHandles();
   }

   /**
    * Selection feedback
    */
   public void propertyChange(PropertyChangeEvent evt) {
       // Handles are maintained only while the host is selected.
       if (getHost().getSelected() != EditPart.SELECTED_NONE) {
           if (handles == null) {
               addSelectionHandles();
           } else {
               // Rebuilds the handles when their count differs from points * 2 - 3. For example, a
               // straight two-point role expects 1.
               int count = handles.size();
               int points = ((Connection) getConnection()).getPoints().size();
               // (how many bendpoints there should be)
               if (count != points * 2 - 3) 
                   addSelectionHandles();
           }
       }
   }
   
   
   /**
    * Create selection handles for the AcmeRole. Both creation of bendpoint and moving are enabled
    */
   protected List createSelectionHandles() {
       List list = new ArrayList();
       
       ConnectionEditPart connEP = (ConnectionEditPart) getHost();

       PointList points = getConnection().getPoints();
       // Each inner point gets one creation handle and one move handle at index i. For example, 4
       // points give 2 inner points and 4 handles, and the last segment one more creation handle.
       for (int i = 0; i < points.size() - 2; i++) {
           list.add(new BendpointCreationHandle(connEP, i));
           list.add(new BendpointMoveHandle(connEP, i));
       }
       // The last segment also gets a creation handle, so a straight role with only its two ends
       // gets a single creation handle at index 0 and a first bendpoint can be added.
       if (points.size() >= 2)
           list.add(new BendpointCreationHandle(connEP, points.size() - 2));

       return list;
   }

}
