/*
 * Lets the user pick an outline color, stores it on the style, redraws the outline color button's
 * image with the color read back from the style, and refreshes the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;

// Choose the outline's color
final class OutlineColorSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;
	private final ColorDialog outlineColorDialog;

	OutlineColorSelectionListener(EditVisualizationDialog dialog,
			ColorDialog outlineColorDialog) {
		this.dialog = dialog;
		this.outlineColorDialog = outlineColorDialog;
	}

	public void widgetSelected(SelectionEvent event) {
		RGB rgb = outlineColorDialog.open();
		// Cancelling the color dialog returns null, and the handler then leaves everything as it
		// was.
		if (rgb == null) {
			return;
		}
		dialog._style.setOutlineColor(new Color(dialog._outlineColorButton
				.getDisplay(), rgb));
		Image image = dialog._outlineColorButton.getImage();
		// Reads the color back from the style, so the button shows the stored value.
		dialog.drawImage(image, dialog._style.getOutlineColor());
		dialog._outlineColorButton.setImage(image);
		dialog.updatePreview();
	}
}
