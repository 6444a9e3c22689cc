/*
 * Sets the style's word wrap flag from the word wrap check button each time it is toggled, then
 * refreshes the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class WordwrapSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;

	WordwrapSelectionListener(EditVisualizationDialog dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent evt) {
		dialog._style.setWordwrap(dialog._wordwrapButton.getSelection());
		dialog.updatePreview();
	}
}
