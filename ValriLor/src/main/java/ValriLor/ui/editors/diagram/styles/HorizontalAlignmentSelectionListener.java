/*
 * Copies the horizontal alignment combo's selected index onto the style's label alignment and
 * refreshes the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class HorizontalAlignmentSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;

	HorizontalAlignmentSelectionListener(EditVisualizationDialog dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent evt) {
		// The raw index is stored, so combo item order must match the alignment values the style
		// expects.
		dialog._style.setLabelHorizontalAlignment(dialog._horizAlignCombo
			.getSelectionIndex());
		dialog.updatePreview();
	}
}
