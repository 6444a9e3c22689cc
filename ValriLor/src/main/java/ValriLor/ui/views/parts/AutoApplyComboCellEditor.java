package ValriLor.ui.views.parts;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo cell editor whose apply step is made public, so a focus-lost listener can commit the
 * chosen index.
 * This class just does one (hack) thing - exposes the otherwise protected
 * "fireApplyEditorValue" method (inherited from CellEditor) so that
 * the parent PropertyList or NewPropertyTypeDialog can call it.
 */
class AutoApplyComboCellEditor extends ComboBoxCellEditor {

    /**
     * The PropertyList or NewPropertyTypeDialog that owns the editor.
     */
    final Object owner;

    public AutoApplyComboCellEditor(Object owner, Composite parent, String[] list) {
        super(parent, list);
        this.owner = owner;
    }

    /**
     * Made public so the owning PropertyList can commit the combo value, for example when focus is
     * lost.
     */
    public void fireApplyEditorValue() {
        super.fireApplyEditorValue();
    }
}
