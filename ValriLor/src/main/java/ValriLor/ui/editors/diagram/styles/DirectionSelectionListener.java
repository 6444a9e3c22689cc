/*
 * Applies the direction chosen in the combo to the style and redraws the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class DirectionSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    DirectionSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        // The label at the selected index of _directionOptions is used as the key for the Integer
        // stored on the combo. The options array and the stored data must therefore stay in step
        // with the combo's items.
        Integer data = (Integer) dialog._directionCombo.getData( dialog._directionOptions[dialog._directionCombo.getSelectionIndex()] );
        dialog._style.setDirection( data );
        dialog.updatePreview();
    }
}
