/*
 * Applies the outline style carried by the selected radio button to the dialog's style, refreshes
 * the preview, and disables the width combo for style 0.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

// Choose the outline style
final class OutlineStyleSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;

	OutlineStyleSelectionListener(EditVisualizationDialog dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent evt) {
		// Radio buttons also fire when deselected, so this check acts only on the newly chosen
		// one.
		if (((Button) evt.widget).getSelection()) {
			// Buttons without Integer data are ignored.
			if (evt.widget.getData() instanceof Integer) {
				Integer style = (Integer) evt.widget.getData();
				dialog._style.setOutlineStyle(style);
				dialog.updatePreview();

				// style 0 draws no outline, so its width is irrelevant
				if (style.intValue() == 0) {
					dialog._outlineWidthCombo.setEnabled(false);
				} else {
					dialog._outlineWidthCombo.setEnabled(true);
				}
			}
		}
	}
}
