/*
 * Copies the rotate-port check box into the style, which must be a PortVisualization. It enables
 * the orientation combo only while rotation is on, and then redraws the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RotatePortSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    RotatePortSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        boolean selection = dialog._rotatePortButton.getSelection();
        ( (PortVisualization) dialog._style ).setRotatePort( selection );
        dialog._orientationCombo.setEnabled( selection );
        dialog.updatePreview();
    }
}
