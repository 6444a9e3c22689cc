/*
 * Copies the items selected in the available type list onto the end of the allowable type list.
 * When the only button is selected, it then calls refreshRolesInRouteGroup with false.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AddAllowableTypeSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;


    AddAllowableTypeSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        int[] selections = dialog._availableTypeList.getSelectionIndices();
        for( int i = 0; i < selections.length; i++ )
        {
            int index = selections[i];
            // There is no duplicate check here, so a type that is already listed is added again.
            dialog._allowableTypeList.add( dialog._availableTypeList.getItem( index ) );
        }
        if( dialog._onlyButton.getSelection() )
        {
            dialog.refreshRolesInRouteGroup( false );
        }
    }
}
