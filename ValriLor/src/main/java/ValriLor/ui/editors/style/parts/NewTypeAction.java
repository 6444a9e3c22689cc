/*
 * Opens the property type dialog on the active shell. If the user confirms and the new type has a
 * name, an add-type command runs against the list's family. Any error from that command is then
 * shown in an error dialog.
 */
package ValriLor.ui.editors.style.parts;

import ValriLor.model.TypeCommand;
import ValriLor.ui.views.parts.NewPropertyTypeDialog;

import peltaZa.core.exceptions.AcmeDuplicateNameException;
import peltaZa.properties.AcmePropertyType;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

final class NewTypeAction extends Action {
	NewTypeAction(final PropertyStyleList propertyStyleList) {
	    this.propertyStyleList = propertyStyleList;
    }
    public void run() {
		NewPropertyTypeDialog dialog = new NewPropertyTypeDialog(Display.getCurrent().getActiveShell(), propertyStyleList._parentEditor.getFamily());
		int retCode = dialog.open();
		if (retCode == Window.OK) {
			AcmePropertyType type = dialog.getNewType();
			// A type without a name is rejected before any command is built, and the user sees
			// "Type needs a name.".
			if (type.getTypeName() != null) {
				// Add the new type
				TypeCommand command = new TypeCommand("$AddType$", type, propertyStyleList._acmeFamily, propertyStyleList._parentEditor);
				command.execute();
				try {
					// Errors are checked only after execute returns; a duplicate name and any
					// other exception both end in an error dialog showing the exception message.
					command.checkError();
				} catch (AcmeDuplicateNameException e) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", e.getMessage());
				} catch (Exception e) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", e.getMessage());
				}
			} else {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Type needs a name.");
			}
		}
	}
    final PropertyStyleList propertyStyleList;
}
