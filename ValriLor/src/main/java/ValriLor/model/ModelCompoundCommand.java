package ValriLor.model;

import ValriLor.util.ValriLorChangeManager;

import peltaZa.elements.AcmeDesign;

import org.eclipse.gef.commands.CompoundCommand;

/**
 * A compound command. Allows aggregation of child model commands
 * in an ordered sequence but provides a single undo/redo function to
 * execute the command as one (undoable) operation.
 */

public class ModelCompoundCommand extends CompoundCommand {
	private CompoundCommand _command;

	/**
	 * Creates an compound command with the label initialized to the
	 * given string.
	 */
	public ModelCompoundCommand(String label) {
		super(label);
	}

	/**
	 * Executes this model compound command by putting it onto the global
	 * command stack associated with context.
	 */
	public void execute(AcmeDesign context) {
		// The whole compound goes onto the design's command stack, so its children undo and redo
		// as one entry.
		ValriLorChangeManager.globalChangeManager.getCommandStack(context).execute(this);
	}
}
