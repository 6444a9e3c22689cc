package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Handles the button that adds the selected available types to the allowable list.
 */
final class AddAllowablePortTypeSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;

	AddAllowablePortTypeSelectionListener(EditVisualizationDialog dialog) {
		this.dialog = dialog;
	}

	// add types to the allowable list
	public void widgetSelected(SelectionEvent evt) {
		// get list of indices to move
		int[] selections = this.dialog._availableTypeList
			.getSelectionIndices();

		// move types
		for (int i = 0; i < selections.length; i++) {
			// Nothing here checks whether the type is already in the allowable list.
			int index = selections[i];
			this.dialog._allowableTypeList
				.add(this.dialog._availableTypeList.getItem(index));
		}
		// update ports group
		if (this.dialog._onlyButton.getSelection()) {
			// The ports group is refreshed only while the restriction button is on, so an
			// unrestricted layout is left alone.
			this.dialog.refreshPortsInAlignmentGroup(false);
		}
	}
}
