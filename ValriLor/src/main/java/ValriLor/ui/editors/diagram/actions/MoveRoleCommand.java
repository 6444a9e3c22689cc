package ValriLor.ui.editors.diagram.actions;

import ValriLor.ui.editors.diagram.figures.PortView;
import ValriLor.ui.editors.diagram.figures.RoleView;
import ValriLor.ui.editors.diagram.parts.RoleEditPart;
import ValriLor.util.Helper;
import ValriLor.util.ValriLorChangeManager;

import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.AcmeProperty;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;

/**
 * Moves the end of a role to a new location. When the end is dropped on a port that is free (or
 * that the role is attached to already), the role is attached to that port; a role that was
 * attached to another port is detached from it. Undo puts the end and the attachments back.
 */
public class MoveRoleCommand extends Command {

	private EditPart _target;
	private boolean _isInPort;
	private boolean _isInAvailablePort;
	private Point _location;
	private RoleEditPart _roleEditPart;
	private EditPartViewer _viewer;
	private AcmeRole _role;

	/** The end of the role before the move, and after it */
	private Point _oldEnd;
	private Point _newEnd;
	/** The attachment the role had before the move (null if none) */
	private AcmeAttachment _oldAttachment;
	/** The attachment made by this command (null if none) */
	private AcmeAttachment _newAttachment;
	private AcmeSystem _system;

	/**
	 * @param target the edit part the end is dropped on: a port's edit part, or the system's
	 * @param isInPort whether the new location lies inside a port
	 * @param isInAvailablePort whether that port has no role attached yet
	 */
	public MoveRoleCommand(EditPart target, boolean isInPort, boolean isInAvailablePort) {
		super("Move role");
		_target = target;
		_isInPort = isInPort;
		_isInAvailablePort = isInAvailablePort;
	}

	public void setLocation(Point location) {
		_location = location;
	}

	public void setRoleEditPart(RoleEditPart roleEditPart) {
		_roleEditPart = roleEditPart;
		_viewer = roleEditPart.getViewer();
		_role = (AcmeRole) roleEditPart.getModel();
		RoleView roleView = (RoleView) roleEditPart.getFigure();
		// The drag feedback already moved the end, so the end from before the drag is taken when
		// the endpoint policy recorded one.
		if (roleView._endBeforeMoving != null)
			_oldEnd = roleView._endBeforeMoving.getCopy();
		else
			_oldEnd = roleView.getEnd().getCopy();
		setLabel("Move " + _role.getName());
	}

	public EditPart getTargetEditPart() {
		return _target;
	}

	/**
	 * The role ends up attached when the end lies in a port that is free, or in the port the role
	 * is attached to already.
	 */
	public boolean isAttachedToPort() {
		AcmePort port = getTargetPort();
		if (port == null)
			return false;
		return _isInAvailablePort || (_role != null && Helper.findAttachedPort(_role) == port);
	}

	private AcmePort getTargetPort() {
		if (_isInPort && _target != null && _target.getModel() instanceof AcmePort)
			return (AcmePort) _target.getModel();
		return null;
	}

	public boolean canExecute() {
		return _role != null && _location != null && _role.getParent() != null;
	}

	public boolean canUndo() {
		return _oldEnd != null;
	}

	public void execute() {
		// Taken once; redo and undo reuse this system and old attachment rather than looking them
		// up again.
		_system = Helper.getRootAcmeSystem(_role);
		_oldAttachment = Helper.findAttachment(_role);

		// Recomputed in redo, so execute uses it only to choose the end point.
		AcmePort newPort = isAttachedToPort() ? getTargetPort() : null;
		// A copy, so later changes to the point given to setLocation leave the stored end as it
		// is.
		_newEnd = _location.getCopy();
		if (newPort != null) {
			// An attached role ends in the middle of its port.
			IFigure portFigure = _target instanceof GraphicalEditPart ? ((GraphicalEditPart) _target).getFigure() : null;
			if (portFigure instanceof PortView)
				_newEnd = Helper.calculateRoleEndPointFromPort(getRoleView().getStart(), portFigure.getBounds());
		}
		redo();
	}

	public void redo() {
		AcmePort newPort = isAttachedToPort() ? getTargetPort() : null;
		ValriLorChangeManager cMgr = ValriLorChangeManager.globalChangeManager;

		// A role that stays in the port it was attached to keeps its old attachment; only a move
		// to no port or another port removes it.
		if (_oldAttachment != null && (newPort == null || _oldAttachment.getPort() != newPort)) {
			_system.removeAttachment(_oldAttachment);
			cMgr.onRemoveAttachment(_system, _oldAttachment, this);
		}

		moveEnd(_newEnd);

		// When the old attachment was kept, this lookup finds it and no second attachment is made.
		if (newPort != null && _system.getAttachment(newPort, _role) == null) {
			_newAttachment = new AcmeAttachment(newPort, _role);
			_system.addAttachment(_newAttachment);
			cMgr.onAddAttachment(_system, _newAttachment, this);
		}
	}

	public void undo() {
		ValriLorChangeManager cMgr = ValriLorChangeManager.globalChangeManager;
		if (_newAttachment != null) {
			_system.removeAttachment(_newAttachment);
			cMgr.onRemoveAttachment(_system, _newAttachment, this);
			// Cleared so a second undo removes nothing twice; the next redo builds a fresh
			// attachment.
			_newAttachment = null;
		}

		moveEnd(_oldEnd);

		// The old attachment is re-added only if redo removed it; a kept one is still found here.
		if (_oldAttachment != null && _system.getAttachment(_oldAttachment.getPort(), _role) == null) {
			_system.addAttachment(_oldAttachment);
			cMgr.onAddAttachment(_system, _oldAttachment, this);
		}
	}

	/**
	 * The edit part of the role may have been rebuilt since the command was made, so it is looked
	 * up again by model.
	 */
	private RoleView getRoleView() {
		Object part = _viewer != null ? _viewer.getEditPartRegistry().get(_role) : null;
		if (part instanceof RoleEditPart)
			_roleEditPart = (RoleEditPart) part;
		return (RoleView) _roleEditPart.getFigure();
	}

	/**
	 * Sets the end of the role line, which also stores it as the role's vis-x/vis-y, and
	 * announces the location change.
	 */
	private void moveEnd(Point end) {
		// Read before setEnd, which creates the properties; it picks between announcing an add and
		// a set.
		boolean hadLocation = _role.getProperty("vis-x") != null && _role.getProperty("vis-y") != null;
		RoleView roleView = getRoleView();
		roleView.setEnd(end.getCopy());
		// The drag is over; the next drag records its start end again.
		roleView._isMoving = false;
		roleView._endBeforeMoving = null;
		_roleEditPart.refreshVisuals();

		ValriLorChangeManager cMgr = ValriLorChangeManager.globalChangeManager;
		AcmeProperty visX = _role.getProperty("vis-x");
		AcmeProperty visY = _role.getProperty("vis-y");
		// If the end still has no vis-x/vis-y, no change is announced.
		if (visX == null || visY == null)
			return;
		if (hadLocation) {
			cMgr.onSetProperty(_role, visX, visX.getValue(), this);
			cMgr.onSetProperty(_role, visY, visY.getValue(), this);
		} else {
			cMgr.onAddProperty(_role, visX, this);
			cMgr.onAddProperty(_role, visY, this);
		}
	}
}
