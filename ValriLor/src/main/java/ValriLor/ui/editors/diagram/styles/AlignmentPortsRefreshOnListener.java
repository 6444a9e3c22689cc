/*
 * On each selection, calls the dialog's refreshPortsInAlignmentGroup with true. Its Off
 * counterpart passes false, and the meaning of the flag is left to that method.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AlignmentPortsRefreshOnListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    AlignmentPortsRefreshOnListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent event )
    {
        dialog.refreshPortsInAlignmentGroup( true );
    }
}
