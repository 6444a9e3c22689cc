/*
 * Applies a row count picked from the grid layout's rows combo. Item index 0 holds "1", so the
 * count is the index plus one.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RowsSelectionListener extends SelectionAdapter {
    final EditSysVisDialog dialog;
    RowsSelectionListener(EditSysVisDialog dialog) {
        super();
        this.dialog = dialog;
    }
    public void widgetSelected(SelectionEvent evt) {
        dialog._sysVis.setRows(dialog._rowsCombo.getSelectionIndex() + 1);
        // The region count is rows times columns, e.g. 3 rows by 2 cols gives 6 regions.
        dialog._alignElementTypeTable.setRegions(dialog._sysVis.getRows()*dialog._sysVis.getCols());
        dialog.updateLayoutPreview();
    }
}
