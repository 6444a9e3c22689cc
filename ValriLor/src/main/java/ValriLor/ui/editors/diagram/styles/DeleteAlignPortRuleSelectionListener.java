/*
 * Asks the port alignment table to delete the rule selected in it, and leaves the case of no
 * selection for the table to handle.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class DeleteAlignPortRuleSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    DeleteAlignPortRuleSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        dialog._alignPortTypeTable.deleteSelectedRule();
    }
}
