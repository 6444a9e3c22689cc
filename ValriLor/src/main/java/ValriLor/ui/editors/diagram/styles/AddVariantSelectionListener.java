/*
 * Opens a variant editor for the dialog's current style and element type. Only when the user
 * confirms with OK is the new variant added to the variants list under its name.
 */
package ValriLor.ui.editors.diagram.styles;

import peltaZa.elements.AcmeElement;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

final class AddVariantSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    AddVariantSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        EditVariantDialog editDialog = new EditVariantDialog( Display.getDefault().getActiveShell(), dialog._style, (AcmeElement) dialog._type );
        int ret = editDialog.open();
        if( ret == Window.OK )
        {
            ElementVisualization.Variant var = editDialog.getVariant();
            dialog._variantsList.add( var._name );
            // The Variant object is stored as widget data keyed by its name, and the other variant
            // listeners read it back the same way.
            dialog._variantsList.setData( var._name, var );
        }
    }
}
