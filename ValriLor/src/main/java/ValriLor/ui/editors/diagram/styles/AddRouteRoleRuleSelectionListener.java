/*
 * Builds one RoleRouteRule for each role type selected in the route role type list. Each rule is
 * added to the dialog's shared role route rule list unless an equal rule is already there, and the
 * list is then set as the route role table's input.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AddRouteRoleRuleSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    AddRouteRoleRuleSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        int[] selections = dialog._routeRoleTypeList.getSelectionIndices();
        for( int i = 0; i < selections.length; i++ )
        {
            int index = selections[i];
            ConnectorVisualization.RoleRouteRule rule = new ConnectorVisualization.RoleRouteRule();
            rule._roleType = dialog._routeRoleTypeList.getItem( index );
            if( !dialog._roleRouteRules.contains( rule ) ) { dialog._roleRouteRules.add( rule ); }
        }
        // This runs even when nothing was selected, and the table then simply gets the unchanged
        // list again.
        dialog._routeRoleTypeTable.setInput( dialog._roleRouteRules );
    }
}
