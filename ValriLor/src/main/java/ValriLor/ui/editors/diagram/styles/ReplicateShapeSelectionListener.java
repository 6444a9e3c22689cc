/*
 * Copies the replicate-shape check box state into the style and redraws the preview, so the
 * preview follows each toggle of the box.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ReplicateShapeSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    ReplicateShapeSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        dialog._style.setReplicateShape( dialog._replicateShapeButton.getSelection() );
        dialog.updatePreview();
    }
}
