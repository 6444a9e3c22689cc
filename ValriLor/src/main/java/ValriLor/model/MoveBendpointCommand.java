package ValriLor.model;

import ValriLor.ui.editors.diagram.figures.RoleView;
import ValriLor.ui.editors.diagram.parts.RoleEditPart;

/**
 * Ends the move of a role's bendpoint. The move feedback of RoleBendpointEditPolicy has already
 * written the moved point into the role while dragging, so the position before the drag is not
 * known here and the move cannot be undone.
 */
public class MoveBendpointCommand extends BendpointCommand {

	/**
	 * Null until setEditPart is called. Execute then skips the flag and the refresh but still
	 * records the bendpoints.
	 */
	private RoleEditPart _editPart = null;

	/**
	 * Setting the edit part also sets the command label.
	 */
	public void setEditPart(RoleEditPart editPart) {
		_editPart = editPart;
		setLabel("Move Bendpoint");
	}

	public boolean canUndo() {
		return false;
	}

	/**
	 * Clears the role figure's moving flag (create feedback would otherwise remove a point),
	 * records the role's bendpoints and redraws the role.
	 */
	public void execute() {
		if (_editPart != null)
			((RoleView) _editPart.getFigure())._isBendpointMoving = false;
		// The flag is cleared before the bendpoints are recorded.
		super.execute();
		if (_editPart != null)
			_editPart.refresh();
	}
}
