/*
 * A checkbox action that toggles a filter hiding properties whose names start with "vis-", then
 * reloads the owning property list.
 */
package ValriLor.ui.views.parts;

import peltaZa.core.filters.AcmeObjectFilter;

import org.eclipse.jface.action.Action;

final class ShowValriLorPropertiesAction extends Action {
	final PropertyList propertyList;

	ShowValriLorPropertiesAction(PropertyList propertyList) {
		this.propertyList = propertyList;
	}

	public int getStyle() {
		return org.eclipse.jface.action.IAction.AS_CHECK_BOX;
	}

	public void run() {
		// While a filter is stored under "NoVis", the properties are hidden. Removing it checks
		// the box, and adding it unchecks it.
		AcmeObjectFilter existing = (AcmeObjectFilter) propertyList._filters
				.get("NoVis");
		if (existing != null) {
			propertyList._filters.remove("NoVis");
			setChecked(true);
		} else {
			existing = new PropertyFilter(new String[] { "vis-" }, true,
					false);
			propertyList._filters.put("NoVis", existing);
			setChecked(false);
		}
		propertyList.setInput(propertyList._selectedObject);
	}
}
