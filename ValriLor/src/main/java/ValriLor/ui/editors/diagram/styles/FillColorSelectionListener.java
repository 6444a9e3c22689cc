/*
 * Lets the user pick a fill colour and stores it in the style as a new Color on the button's
 * display. It then repaints the button's swatch image with that colour and redraws the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;

final class FillColorSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    private final ColorDialog fillColorDialog;

    FillColorSelectionListener( EditVisualizationDialog dialog, ColorDialog fillColorDialog )
    {
        this.dialog = dialog;
        this.fillColorDialog = fillColorDialog;
    }

    @Override
    public void widgetSelected( SelectionEvent event )
    {
        RGB rgb = fillColorDialog.open();
        // Cancelling the colour dialog returns null, which leaves the style, the button and the
        // preview untouched.
        if( rgb == null ) { return; }
        dialog._style.setFillColor( new Color( dialog._fillColorButton.getDisplay(), rgb ) );
        // The button's existing image is passed to drawImage with the new fill colour and then set
        // back on the button.
        Image image = dialog._fillColorButton.getImage();
        dialog.drawImage( image, dialog._style.getFillColor() );
        dialog._fillColorButton.setImage( image );
        dialog.updatePreview();
    }
}
