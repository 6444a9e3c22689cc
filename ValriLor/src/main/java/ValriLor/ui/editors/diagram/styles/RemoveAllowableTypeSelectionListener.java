/*
 * Removes the selected entries from the allowable type list. When the only button is selected, it
 * then calls refreshRolesInRouteGroup with false.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RemoveAllowableTypeSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    RemoveAllowableTypeSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        int[] selections = dialog._allowableTypeList.getSelectionIndices();
        // Removing by the index array takes all the entries out in one call, so removing one entry
        // does not shift the indices of the others.
        dialog._allowableTypeList.remove( selections );
        if( dialog._onlyButton.getSelection() )
        {
            dialog.refreshRolesInRouteGroup( false );
        }
    }
}
