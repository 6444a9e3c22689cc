package ValriLor.model;

import ValriLor.util.ValriLorChangeManager;

import peltaZa.elements.AcmeDesign;

import org.eclipse.gef.commands.Command;

/**
 * Abstract model editing command intended for use with the GEF command
 * stack.
 */

public abstract class ModelCommand extends Command {

	/**
	 * Subclasses set this instead of throwing from execute, so the command stack completes
	 * normally. Callers inspect it through checkError afterwards.
	 */
	protected Exception errorReason;
	/**
	 * Creates an empty command with the label initialized to the
	 * given string.
	 */
	public ModelCommand(String label) {
		super(label);
	}

	/**
	 * Executes this model command by putting it onto the global
	 * command stack associated with context.
	 */
	public void execute(AcmeDesign context) {
		// Running through the design's stack, rather than calling execute directly, makes the
		// command undoable there.
		ValriLorChangeManager.globalChangeManager.getCommandStack(context).execute(this);
	}
	

	
	/**
	 * Executes this command and, only when it is not refused, puts it on the global command stack
	 * of context as done (undo and redo hand on to it), so a refused command leaves no undo entry
	 * and the editor clean. Throws the reason of a refusal, as checkError does.
	 */
	public void executeChecked(AcmeDesign context) throws Exception {
		execute();
		checkError();
		final ModelCommand done = this;
		ValriLorChangeManager.globalChangeManager.getCommandStack(context).execute(new Command(getLabel()) {
			public boolean canUndo() { return done.canUndo(); }
			public void undo() { done.undo(); }
			public void redo() { done.redo(); }
		});
	}

	/**
	 * Throws errorReason if not null
	 */
	public void checkError() throws Exception {
		if (errorReason != null) throw errorReason;
	}

	/**
	 * Undo is allowed unless explicitly overridden.
	 * When undoing a command, it is the implementor's
	 * responsibility to also undo any side effects,
	 * like property changes, etc.
	 */
	public boolean canUndo() {
		return true;
	}
}
