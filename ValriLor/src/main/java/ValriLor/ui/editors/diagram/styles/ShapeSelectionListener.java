/*
 * Stores the chosen shape in the style, enables the direction combo only for shapes that take a
 * direction, and redraws the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ShapeSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    ShapeSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        // Shape codes are one-based while the combo index is zero-based. For example, the third
        // combo item gives shape 3, which falls into the case that enables the direction combo.
        dialog._style.setShape( dialog._shapeCombo.getSelectionIndex() + 1 );
        switch( dialog._shapeCombo.getSelectionIndex() + 1 )
        {
            // only these shapes can be given a direction
            case 3:
            case 7:
                dialog._directionCombo.setEnabled( true );
                break;
            default:
                dialog._directionCombo.setEnabled( false );
        }
        dialog.updatePreview();
    }
}
