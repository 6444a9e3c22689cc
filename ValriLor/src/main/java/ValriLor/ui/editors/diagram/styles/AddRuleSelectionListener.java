/*
 * Handles the "<<" button: turns each type name selected in the available-types list into a
 * placement rule on the edited visualization, then reloads the rule table so it shows the new
 * rules.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AddRuleSelectionListener extends SelectionAdapter {
    final EditSysVisDialog dialog;
    AddRuleSelectionListener(EditSysVisDialog dialog) {
        super();
        this.dialog = dialog;
    }
    public void widgetSelected(SelectionEvent evt) {
        int[] selections = dialog._typeList.getSelectionIndices();
        for (int i = 0; i < selections.length; i++) {
            int index = selections[i];
            PlacementRule rule = new PlacementRule();
            rule._type = dialog._typeList.getItem(index);
            // A rule equal to one already in the list is skipped, so a repeated click adds
            // nothing.
            if (!dialog._sysVis.getPlacementRules().contains(rule))
                dialog._sysVis.getPlacementRules().add(rule);
        }
        dialog._alignElementTypeTable.setInput(dialog._sysVis.getPlacementRules());
    }
}
