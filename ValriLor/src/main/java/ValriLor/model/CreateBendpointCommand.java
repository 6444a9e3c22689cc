/*
 * Adds a bendpoint to a role connection and lays out the role's whole route again. The caller sets
 * the edit part and the role's start and end points. Execute takes the system view holding the
 * role's figure, then gets, lays out and cleans the bendpoints between those points. It stores
 * them on the role and refreshes the edit part before the inherited execute runs. Undo runs the
 * inherited undo, removes the bendpoint at the command's index and rebuilds the route the same
 * way.
 */
package ValriLor.model;

import ValriLor.ui.editors.diagram.figures.RoleView;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.parts.RoleEditPart;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeRole;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

public class CreateBendpointCommand extends BendpointCommand
{
	private RoleEditPart _editPart = null;
	private Point _roleStart = null;
	private Point _roleEnd = null;;
	private SystemView _sv = null;

	public void setEditPart (RoleEditPart editPart) {
		_editPart = editPart;
		setLabel ("Create Bendpoint");
	}
	
	public void setRoleStart (Point roleStart) {
		_roleStart = roleStart;
	}

	public void setRoleEnd (Point roleEnd) {
		_roleEnd = roleEnd;
	}
    
	public void execute() {
		RoleView rv = (RoleView)_editPart.getFigure();
		_sv = (SystemView)rv.getParent();
		// These flags mark the role figure as creating a bendpoint, not moving one, while the
		// route is rebuilt. The creating flag is cleared at the end.
		rv._isBendpointBeingCreated = true;
		rv._isBendpointMoving = false;
		
		AcmeRole role = (AcmeRole) getRole();
                
		PointList bendpoints = _sv.getBendpoints (role, _roleStart, _roleEnd, null);
		bendpoints = _sv.layoutBendpoints (role, bendpoints, _roleStart, _roleEnd);
		// Cleaning happens before the points are stored, so the role never holds the uncleaned
		// layout.
		SystemView.cleanBendpoints (bendpoints,	_roleStart, _roleEnd);
	    Helper.setBendpoints (role, bendpoints);
		_editPart.refresh();
		super.execute();
		rv._isBendpointBeingCreated = false;
	}

	public void undo() {
		// _sv is set only in execute, so undo needs execute to have run first.
		super.undo();
		AcmeRole role = (AcmeRole) getRole();
		Helper.removeBendpoint (role, getIndex(), _roleStart, _roleEnd);
                
		PointList bendpoints = _sv.getBendpoints (role, _roleStart, _roleEnd, null);
		bendpoints = _sv.layoutBendpoints (role, bendpoints, _roleStart, _roleEnd);
		SystemView.cleanBendpoints (bendpoints,	_roleStart, _roleEnd);
	    Helper.setBendpoints (role, bendpoints);
		_editPart.refresh();
	}

}
