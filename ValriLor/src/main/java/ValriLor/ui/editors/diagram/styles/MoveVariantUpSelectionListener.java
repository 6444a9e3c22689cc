package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class MoveVariantUpSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    MoveVariantUpSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        int selection = dialog._variantsList.getSelectionIndex();
        // do nothing if the first item is selected
        if( selection <= 0 ) return;
        // get the name of the item currently selected
        String name = dialog._variantsList.getItem( selection );
        // get the data associated with the selected item (the data is
        // associated with the string)
        ElementVisualization.Variant var = (ElementVisualization.Variant) dialog._variantsList.getData( name );
        // The item is moved by removing it and reinserting it: selection 3 goes back in at index
        // 2, and the old item 2 shifts to 3.
        dialog._variantsList.remove( selection );
        dialog._variantsList.add( name, selection - 1 );
        // Data is keyed by name, so it is stored again under the same name after the move.
        dialog._variantsList.setData( name, var );
    }
}
