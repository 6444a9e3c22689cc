package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Removes the selected entries from the dialog's allowable type list. An empty selection removes
 * nothing, but the ports group is still refreshed while restriction is on.
 */
final class RemoveAllowablePortTypeSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;

	RemoveAllowablePortTypeSelectionListener(EditVisualizationDialog dialog) {
		this.dialog = dialog;
	}

	// remove types from the allowable list
	public void widgetSelected(SelectionEvent evt) {
		// get list of indices to remove
		int[] selections = this.dialog._allowableTypeList.getSelectionIndices();

		// remove types
		this.dialog._allowableTypeList.remove(selections);

		// update ports group
		if (this.dialog._onlyButton.getSelection()) {
			// Ports are refreshed only while restriction is on, since the allowable list matters
			// only then.
			this.dialog.refreshPortsInAlignmentGroup(false);
		}
	}
}
