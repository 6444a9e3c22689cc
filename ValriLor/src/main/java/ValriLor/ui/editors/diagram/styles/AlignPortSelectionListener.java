/*
 * Copies the align-port check box state into the style, which must be a PortVisualization or the
 * cast throws, and then redraws the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AlignPortSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    AlignPortSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        ( (PortVisualization) dialog._style ).setAlignPort( dialog._alignPortButton.getSelection() );
        dialog.updatePreview();
    }
}
