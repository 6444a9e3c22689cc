package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;

final class ClearDecorationSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    ClearDecorationSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent e )
    {
        // Acts only when the button ends up selected. Then the icon is dropped from the style
        // and the label, and the preview is redrawn.
        if( dialog._clearDecorationButton.getSelection() )
        {
            dialog._style.setIcon( (Image) null );
            dialog._imageLabel.setImage( null );
            dialog.updatePreview();
        }
    }
}
