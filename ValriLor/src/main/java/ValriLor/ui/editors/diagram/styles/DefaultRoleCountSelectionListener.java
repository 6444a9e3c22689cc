/*
 * Stores the role number combo's selected index as the connector style's default role count. The
 * count therefore equals the combo position: the first item gives 0, and no selection gives -1.
 * The style must be a ConnectorVisualization.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class DefaultRoleCountSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    DefaultRoleCountSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        ( (ConnectorVisualization) dialog._style ).setDefaultRoleCount( dialog._roleNumber.getSelectionIndex() );
    }
}
