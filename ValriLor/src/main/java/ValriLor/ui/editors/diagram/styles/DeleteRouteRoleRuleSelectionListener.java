/*
 * Asks the route role table to delete the rule selected in it, and leaves the case of no selection
 * for the table to handle.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class DeleteRouteRoleRuleSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    DeleteRouteRoleRuleSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        dialog._routeRoleTypeTable.deleteSelectedRule();
    }
}
