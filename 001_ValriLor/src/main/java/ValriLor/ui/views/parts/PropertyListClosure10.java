package ValriLor.ui.views.parts;

import org.eclipse.jface.action.Action;

final class PropertyListClosure10 extends Action {
	final PropertyList propertyList;

	PropertyListClosure10(PropertyList propertyList) {
		this.propertyList = propertyList;
	}

	/**
	 * Handles the action by treating it like a double-click on the list.
	 */
	public void run() {
		propertyList.handleDoubleClick();
	}
}
