/*
 * Keeps the modify button enabled only while exactly one variant is selected, and refreshes the
 * variants preview on every selection change.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class VariantSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    VariantSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        String v;
        ElementVisualization.Variant data;
        // This matches the single-selection check in the modify listener, so the button is enabled
        // just for the case that listener acts on.
        if( dialog._variantsList.getSelectionCount() == 1 )
        {
            v = dialog._variantsList.getSelection()[0];
            data = (ElementVisualization.Variant) dialog._variantsList.getData( v );
            dialog._modifyVariantButton.setEnabled( true );
            dialog.updateVariantsPreview();
        } else
        {
            dialog._modifyVariantButton.setEnabled( false );
            dialog.updateVariantsPreview();
        }
    }
}
