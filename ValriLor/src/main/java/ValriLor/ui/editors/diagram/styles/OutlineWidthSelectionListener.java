/*
 * Sets the style's outline width from the width combo and refreshes the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class OutlineWidthSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;

	OutlineWidthSelectionListener(EditVisualizationDialog dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent evt) {
		// The width is the selection index plus one, so index 0 gives width 1 and index 2 gives
		// width 3.
		dialog._style.setOutlineWidth(dialog._outlineWidthCombo
				.getSelectionIndex() + 1);
		dialog.updatePreview();
	}
}
