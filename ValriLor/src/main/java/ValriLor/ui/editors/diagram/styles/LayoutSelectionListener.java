package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/*
 * the listener that handles the event associated with the layoutCombo box:
 * stores the chosen layout and rebuilds the layout property page
 */
final class LayoutSelectionListener extends SelectionAdapter {
    final EditSysVisDialog dialog;
    LayoutSelectionListener(EditSysVisDialog dialog) {
        super();
        this.dialog = dialog;
    }
    public void widgetSelected(SelectionEvent evt) {
        // Stores the new layout and then rebuilds the property page to match. Switching between
        // grid and layered keeps the old rows and cols as they are.
        int index = dialog._layoutCombo.getSelectionIndex();
        dialog._sysVis.setLayout(index);
        index = dialog._layoutCombo.getSelectionIndex();
        dialog.createLayoutProperties(dialog._layoutFolder, index);
        
    }
}
