/*
 * Copies the rotate-role check box into the style, which must be a RoleVisualization. It enables
 * the orientation combo only while rotation is on, and then redraws the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RotateRoleSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;


    RotateRoleSelectionListener( EditVisualizationDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        boolean selection = dialog._rotateRoleButton.getSelection();
        ( (RoleVisualization) dialog._style ).setRotateRole( selection );
        dialog._orientationCombo.setEnabled( selection );
        dialog.updatePreview();
    }
}
