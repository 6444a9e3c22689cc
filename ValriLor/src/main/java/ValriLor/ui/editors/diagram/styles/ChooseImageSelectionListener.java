/*
 * Forwards any selection of its control to the dialog's chooseImage method and holds no state of
 * its own beyond the dialog reference.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ChooseImageSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    ChooseImageSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        dialog.chooseImage();
    }
}
