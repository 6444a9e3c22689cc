/*
 * On each selection, calls the dialog's refreshRolesInRouteGroup with false. Its On counterpart
 * passes true, and the meaning of the flag is left to that method.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RouteRolesRefreshOffListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    RouteRolesRefreshOffListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent event )
    {
        dialog.refreshRolesInRouteGroup( false );
    }
}
