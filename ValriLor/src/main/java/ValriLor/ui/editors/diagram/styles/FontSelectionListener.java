/*
 * Lets the user pick a font through the font dialog, applies it to both the style and the font
 * button so the button shows the choice, then refreshes the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.FontDialog;

// Choose the font
final class FontSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;
	private final FontDialog fontDialog;

	FontSelectionListener(EditVisualizationDialog dialog,
			FontDialog fontDialog) {
		this.dialog = dialog;
		this.fontDialog = fontDialog;
	}

	public void widgetSelected(SelectionEvent evt) {
		FontData fd = fontDialog.open();
		// A null result means the dialog was cancelled, and nothing changes.
		if (fd == null) {
			return;
		}
		Font font = new Font(dialog._fontButton.getDisplay(), fd);
		dialog._style.setFont(font);
		dialog._fontButton.setFont(font);
		dialog.updatePreview();
	}
}
