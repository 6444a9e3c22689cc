/*
 * Removes every selected variant from the variants list.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RemoveVariantsSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    RemoveVariantsSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        String[] selections = dialog._variantsList.getSelection();
        for( int i = 0; i < selections.length; i++ )
            dialog._variantsList.remove( selections[i] );
    }
}
