package ValriLor.ui.editors.diagram.policies;

import ValriLor.util.ValriLorChangeManager;

import peltaZa.elements.AcmeElement;
import peltaZa.core.exceptions.AcmeIllegalNameException;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Renames the host's element to the name typed into the direct edit's cell editor. An illegal
 * name is refused with the "Naming error" dialog, as in the Element view, and the name stays.
 */
public class ElementDirectEditPolicy extends DirectEditPolicy {

	protected Command getDirectEditCommand(DirectEditRequest request) {
		final AcmeElement element = (AcmeElement) getHost().getModel();
		// Both names are read when the command is built, so undo restores the name as it was
		// before this edit.
		final String oldName = element.getName();
		final String newName = (String) request.getCellEditor().getValue();
		return new Command("Rename " + oldName) {
			public void execute() {
				rename(newName);
			}

			public void undo() {
				rename(oldName);
			}

			private void rename(String name) {
				try {
					element.setName(name);
					// The change manager is told only after setName succeeds. A refused name sends
					// no notice.
					ValriLorChangeManager.globalChangeManager.onSetName(element, name, this);
				} catch (AcmeIllegalNameException e) {
					// The command still counts as executed, so undo will set the old name again.
					MessageDialog.openError(Display.getDefault().getActiveShell(), "Naming error", e.getMessage());
				}
			}
		};
	}

	/**
	 * The figure shows the name once the command has run.
	 */
	protected void showCurrentEditValue(DirectEditRequest request) {
	}
}
