/*
 * Drag tracker for role endpoint handles that switches to the plug cursor while the pending
 * command is a MoveRoleCommand attached to a port; otherwise it keeps the default cursor, which
 * the handles set to their own cursor.
 */
package ValriLor.ui.editors.diagram.parts;

import ValriLor.ui.editors.diagram.actions.MoveRoleCommand;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.tools.ConnectionEndpointTracker;
import org.eclipse.swt.graphics.Cursor;

public class RoleEndpointTracker extends ConnectionEndpointTracker {

	public RoleEndpointTracker(ConnectionEditPart cep) {
		super(cep);
	}
	
	protected Cursor calculateCursor() {
		Command command = getCurrentCommand();
		Cursor cursor = getDefaultCursor();
		
		if (command instanceof MoveRoleCommand) {
			MoveRoleCommand moveRoleCommand = (MoveRoleCommand) command;
			moveRoleCommand.getTargetEditPart();
			if (moveRoleCommand.isAttachedToPort())
				cursor = SharedCursors.CURSOR_PLUG;
		}
		
		return cursor;
	}

}
