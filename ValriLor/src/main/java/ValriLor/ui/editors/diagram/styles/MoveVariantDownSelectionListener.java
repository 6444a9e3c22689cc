/*
 * Moves the selected variant one place down in the variants list by removing its name and
 * reinserting it one index later.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class MoveVariantDownSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    MoveVariantDownSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        int selection = dialog._variantsList.getSelectionIndex();
        // Returns when nothing is selected (index -1) or when the last item is selected. For
        // example, with 4 items index 3 stays where it is, while index 1 moves to 2.
        if( selection == -1 || selection == dialog._variantsList.getItemCount() - 1 ) { return; }
        String name = dialog._variantsList.getItem( selection );
        ElementVisualization.Variant data = (ElementVisualization.Variant) dialog._variantsList.getData( name );
        dialog._variantsList.remove( selection );
        dialog._variantsList.add( name, selection + 1 );
    }
}
