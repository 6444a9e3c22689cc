/*
 * On each selection, calls the dialog's refreshPortsInAlignmentGroup with false. Its On
 * counterpart passes true, and the meaning of the flag is left to that method.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AlignmentPortsRefreshOffListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    AlignmentPortsRefreshOffListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent event )
    {
        dialog.refreshPortsInAlignmentGroup( false );
    }
}
