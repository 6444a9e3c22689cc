package ValriLor.model;

import org.eclipse.draw2d.Bendpoint;

/**
 * Command to delete a bend point.
 */
public class DeleteBendpointCommand extends BendpointCommand {

	private Bendpoint bendpoint;

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		// All bendpoint work is done by BendpointCommand; this only delegates.
		super.execute();
	}

	/**
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	public void undo() {
        super.undo();
	}
}
