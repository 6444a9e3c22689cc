/*
 * Applies a column count picked from the grid layout's columns combo. The count is the item index
 * plus one, and the handler then recomputes the alignment regions and redraws the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ColsSelectionListener extends SelectionAdapter {
    final EditSysVisDialog dialog;
    ColsSelectionListener(EditSysVisDialog dialog) {
        super();
        this.dialog = dialog;
    }
    public void widgetSelected(SelectionEvent evt) {
        dialog._sysVis.setCols(dialog._colsCombo.getSelectionIndex() + 1);
        // The region count is rows times columns, e.g. 2 rows by 5 cols gives 10 regions.
        dialog._alignElementTypeTable.setRegions(dialog._sysVis.getRows()*dialog._sysVis.getCols());
        dialog.updateLayoutPreview();
    }
}
