/*
 * Turns each port type selected in the dialog's alignment type list into a placement rule and
 * appends it to the dialog's shared alignment rule list. It then hands that list back to the
 * alignment table as its input so the table shows the result.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AddAlignPortTypeSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;


    AddAlignPortTypeSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        int[] selections = dialog._alignPortTypeList.getSelectionIndices();
        for( int i = 0; i < selections.length; i++ )
        {
            int index = selections[i];
            PlacementRule rule = new PlacementRule();
            rule._type = dialog._alignPortTypeList.getItem( index );
            // The duplicate check uses List.contains, so it depends on how PlacementRule defines
            // equals.
            if( !dialog._portAlignmentRules.contains( rule ) ) { dialog._portAlignmentRules.add( rule ); }
        }
        dialog._alignPortTypeTable.setInput( dialog._portAlignmentRules );
    }
}
