/*
 * Copies a check button's state into the component style's restrict-port-types flag, enables or
 * disables the restriction group to match, and refreshes the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

final class RestrictPortTypesSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;
	private final Button onButton;

	RestrictPortTypesSelectionListener(EditVisualizationDialog dialog, Button onButton) {
		this.dialog = dialog;
		this.onButton = onButton;
	}

	/**
	 * Casts the dialog's style to ComponentVisualization, so any other style type throws here.
	 */
	public void widgetSelected(SelectionEvent evt) {
		boolean selection = this.onButton.getSelection();
		((ComponentVisualization) this.dialog._style)
			.setRestrictPortTypes(selection);
		this.dialog.setRestrictionGroupEnabled(selection);
		this.dialog.updatePreview();
	}
}
