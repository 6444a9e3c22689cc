/*
 * Copies the state of the button given at construction into the connector style's
 * restrict-role-types flag. It then enables or disables the dialog's restriction group to match.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

final class RestrictRoleTypesSelectionListener extends SelectionAdapter
{
    final EditVisualizationDialog dialog;

    /**
     * The button whose state is read. It is fixed at construction rather than taken from the
     * event, so it need not be the widget that fires.
     */
    private final Button onButton;

    RestrictRoleTypesSelectionListener( EditVisualizationDialog dialog, Button button )
    {
        this.dialog = dialog;
        onButton = button;
    }

    @Override
    public void widgetSelected( SelectionEvent evt )
    {
        boolean selection = onButton.getSelection();
        ( (ConnectorVisualization) dialog._style ).setRestrictRoleTypes( selection );
        dialog.setRestrictionGroupEnabled( selection );
    }
}
