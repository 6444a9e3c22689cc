/*
 * On each selection, calls the dialog's refreshRolesInRouteGroup with true. Its Off counterpart
 * passes false, and the meaning of the flag is left to that method.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RouteRolesRefreshOnListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    RouteRolesRefreshOnListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent event )
    {
        dialog.refreshRolesInRouteGroup( true );
    }
}
