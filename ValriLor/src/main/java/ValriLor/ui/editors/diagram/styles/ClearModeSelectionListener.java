/*
 * Sets the image selection group's clear mode to match the clear-decoration button's current
 * state. It does this on every selection, whether the button has just been checked or unchecked.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ClearModeSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    ClearModeSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent e )
    {
        dialog._imageSelectionGroup.setClearMode( dialog._clearDecorationButton.getSelection() );
    }
}
