/*
 * Switches a layered layout between vertical and horizontal. It moves the layer count into the
 * other dimension, zeroes the dimension it came from, resets the alignment regions to that count
 * and redraws the preview.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class LayerStyleSelectionListener extends SelectionAdapter {
    final EditSysVisDialog dialog;
    LayerStyleSelectionListener(EditSysVisDialog dialog) {
        super();
        this.dialog = dialog;
    }
    public void widgetSelected(SelectionEvent evt) {

        if (dialog._layerStyleCombo.getSelectionIndex() == 0) {//vertical style
            // E.g. horizontal with cols 3 becomes rows 3 and cols 0.
            dialog._sysVis.setRows(dialog._sysVis.getCols());
            dialog._sysVis.setCols(0);
            dialog._alignElementTypeTable.setRegions(dialog._sysVis.getRows());
        } else {//horizontal style
            dialog._sysVis.setCols(dialog._sysVis.getRows());
            dialog._sysVis.setRows(0);
            dialog._alignElementTypeTable.setRegions(dialog._sysVis.getCols());
        }
        dialog.updateLayoutPreview();
    }
}
