/*
 * Applies a layer count picked from the layers combo to whichever dimension is not 0, so the
 * region count equals the layer count, then redraws the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class LayersSelectionListener extends SelectionAdapter {
    final EditSysVisDialog dialog;
    LayersSelectionListener(EditSysVisDialog dialog) {
        super();
        this.dialog = dialog;
    }
    public void widgetSelected(SelectionEvent evt) {

        if (dialog._sysVis.getRows() == 0) {//horizontal style
            // The count is the item index plus one, so index 4 gives 5 columns.
            dialog._sysVis.setCols(dialog._layersCombo.getSelectionIndex() + 1);
            dialog._alignElementTypeTable.setRegions(dialog._sysVis.getCols());
        } else { //vertical style
            dialog._sysVis.setRows(dialog._layersCombo.getSelectionIndex() + 1);
            dialog._alignElementTypeTable.setRegions(dialog._sysVis.getRows());
        }
        dialog.updateLayoutPreview();
    }
}
