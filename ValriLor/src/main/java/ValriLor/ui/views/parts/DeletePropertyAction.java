/*
 * Deletes every property selected in the owning list's viewer by running a delete command for each
 * against the list's design. It then reloads the list from its selected object so the removed rows
 * disappear.
 */
package ValriLor.ui.views.parts;

import ValriLor.model.PropertyCommand;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

final class DeletePropertyAction extends Action {
	final PropertyList propertyList;

	DeletePropertyAction(PropertyList propertyList) {
		this.propertyList = propertyList;
	}

	public void run() {
		ISelection isel = propertyList._viewer.getSelection();
		if (isel instanceof IStructuredSelection) {
			IStructuredSelection iss = (IStructuredSelection) isel;
			PropertyList.AcmePropertyHolder prop;
			for (Iterator it = iss.iterator(); it.hasNext();) {
				// Each selected item is cast to the holder type, so the viewer must hold only
				// holders or the cast throws.
				prop = (PropertyList.AcmePropertyHolder) it.next();
				PropertyCommand command = new PropertyCommand(
						"$DelProp$", propertyList._selectedObject,
						prop.property, propertyList._parentView);
				command.execute(propertyList._acmeDesign);
			}
			// The reload runs once, after all deletions.
			propertyList.setInput(propertyList._selectedObject);
		}
	}
}
