/*
 * Opens the variant editor on the single selected variant. If the variant's name changed, the list
 * entry is replaced by the new name at the same position.
 */
package ValriLor.ui.editors.diagram.styles;

import peltaZa.elements.AcmeElement;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

final class ModifyVariantSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    ModifyVariantSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        // The listener acts only when exactly one variant is selected, and with none or several
        // selected the click is ignored.
        if( dialog._variantsList.getSelection().length == 1 )
        {
            String oldName = dialog._variantsList.getSelection()[0];
            ElementVisualization.Variant variant = (ElementVisualization.Variant) dialog._variantsList.getData( dialog._variantsList.getSelection()[0] );
            EditVariantDialog editDialog = new EditVariantDialog( Display.getDefault().getActiveShell(), variant, (AcmeElement) dialog._type );
            int ret = editDialog.open();
            // A rename is detected by comparing the Variant's name after the editor closes with
            // the list label read before it opened. If the user cancels or keeps the name, nothing
            // else happens.
            if( ret == Window.OK && !variant._name.equals( oldName ) )
            {
                int index = dialog._variantsList.indexOf( oldName );
                dialog._variantsList.remove( index );
                // Reinserting at the old index keeps the variant's place in the order, and the
                // object is then stored again under the new name key.
                dialog._variantsList.add( variant._name, index );
                dialog._variantsList.setData( variant._name, variant );
            }
        }
    }
}
