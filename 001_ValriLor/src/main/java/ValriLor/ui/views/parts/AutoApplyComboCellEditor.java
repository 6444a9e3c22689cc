package ValriLor.ui.views.parts;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo cell editor whose apply step is made public, so a focus-lost listener can commit the
 * chosen index.
 */
class AutoApplyComboCellEditor extends ComboBoxCellEditor {

    final NewPropertyTypeDialog dialog;

    public AutoApplyComboCellEditor(NewPropertyTypeDialog dialog, Composite parent, String[] list) {
        super(parent, list);
        this.dialog = dialog;
    }

    public void fireApplyEditorValue() {
        super.fireApplyEditorValue();
    }
}
