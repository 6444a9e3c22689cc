/*
 * Handles the ">>" button of the element alignment group by asking the rule table to remove
 * whichever placement rule is currently selected there.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class DeleteRuleSelectionListener extends SelectionAdapter {
    final EditSysVisDialog dialog;
    DeleteRuleSelectionListener(EditSysVisDialog dialog) {
        super();
        this.dialog = dialog;
    }
    public void widgetSelected(SelectionEvent evt) {
        dialog._alignElementTypeTable.deleteSelectedRule();
    }
}
