/*
 * Removes every AcmePropertyType selected in the list's table by running one remove-type command
 * per type against the list's family, then resets the viewer input to that family so the table
 * refreshes.
 */
package ValriLor.ui.editors.style.parts;

import ValriLor.model.TypeCommand;

import peltaZa.properties.AcmePropertyType;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

final class DeleteTypeAction extends Action {
	DeleteTypeAction(final PropertyStyleList propertyStyleList) {
	    this.propertyStyleList = propertyStyleList;
    }
    public void run() {
		// first find out what is selected
		ISelection iSel = propertyStyleList._viewer.getSelection();
		if (iSel instanceof IStructuredSelection) {
			IStructuredSelection iss = (IStructuredSelection) iSel;
			Iterator it = iss.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				// Selected items of any other type are skipped without notice.
				if (o instanceof AcmePropertyType) {
					AcmePropertyType acmeType = (AcmePropertyType) o;
					TypeCommand command = new TypeCommand("$RemoveType$", acmeType, propertyStyleList._acmeFamily, propertyStyleList._parentEditor);
					command.execute();
				}
			}
			// The input is reset whenever the selection is structured, even if nothing was
			// removed.
			propertyStyleList.setInput(propertyStyleList._acmeFamily);
		}
	}
    final PropertyStyleList propertyStyleList;
}
