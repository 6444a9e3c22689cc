/*
 * Lets the user pick a text color through the color dialog, stores it on the dialog's style,
 * redraws the font color button's image in that color and refreshes the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;

// Choose the font color
final class FontColorSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;
	/**
	 * Color dialog supplied by the owning dialog and reused on every click.
	 */
	private final ColorDialog fontColorDialog;

	FontColorSelectionListener(EditVisualizationDialog dialog,
			ColorDialog fontColorDialog) {
		this.dialog = dialog;
		this.fontColorDialog = fontColorDialog;
	}

	public void widgetSelected(SelectionEvent event) {
		RGB rgb = fontColorDialog.open();
		// open returns null when the user cancels, so the style and button stay unchanged.
		if (rgb == null) {
			return;
		}
		Color textColor = new Color(
				dialog._fontColorButton.getDisplay(), rgb);
		dialog._style.setTextColor(textColor);
		Image image = dialog._fontColorButton.getImage();
		dialog.drawImage(image, textColor);
		dialog._fontColorButton.setImage(image);
		dialog.updatePreview();
	}
}
