/*
 * Edits a property by reusing the owning list's double-click handler, so both gestures behave
 * alike.
 */
package ValriLor.ui.views.parts;

import org.eclipse.jface.action.Action;

final class EditPropertyAction extends Action {
	final PropertyList propertyList;

	EditPropertyAction(PropertyList propertyList) {
		this.propertyList = propertyList;
	}

	public void run() {
		propertyList.handleDoubleClick();
	}
}
