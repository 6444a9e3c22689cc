/*
 * Resets the style's size to the pixel size of its icon. The width and height are shown in the
 * default size text fields before the preview is redrawn.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ImageSizeSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    ImageSizeSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent e )
    {
        // With no icon set the click does nothing, so the text fields and the style's size keep
        // their values.
        if( dialog._style.getIcon() != null )
        {
            int width = dialog._style.getIcon().getBounds().width;
            dialog._defaultWidthText.setText( ( new Integer( width ) ).toString() );
            int height = dialog._style.getIcon().getBounds().height;
            dialog._defaultHeightText.setText( ( new Integer( height ) ).toString() );
            // For example, a 32 by 16 icon puts 32 and 16 in the fields and gives the style a
            // Dimension of 32 by 16.
            dialog._style.setSize( new Dimension( width, height ) );
            dialog.updatePreview();
        }
    }
}
