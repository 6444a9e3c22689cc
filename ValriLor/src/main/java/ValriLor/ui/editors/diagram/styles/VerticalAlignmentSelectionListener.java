/*
 * Copies the vertical alignment combo's selected index onto the style's label alignment and
 * refreshes the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class VerticalAlignmentSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;

	VerticalAlignmentSelectionListener(EditVisualizationDialog dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent evt) {
		// The index is stored as is, and with nothing selected it is -1.
		dialog._style.setLabelVerticalAlignment(dialog._vertAlignCombo
			.getSelectionIndex());
		dialog.updatePreview();
	}
}
