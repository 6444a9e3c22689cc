package ValriLor.ui.views.parts;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Text cell editor whose apply step is made public, so a focus-lost listener can commit the typed
 * text.
 */
class AutoApplyTextCellEditor extends TextCellEditor {

    final NewPropertyTypeDialog dialog;

    public AutoApplyTextCellEditor(NewPropertyTypeDialog dialog, Composite parent) {
        super(parent);
        this.dialog = dialog;
    }

    public void fireApplyEditorValue() {
        super.fireApplyEditorValue();
    }
}
