package ValriLor.ui.views.parts;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Text cell editor whose apply step is made public, so a focus-lost listener can commit the typed
 * text.
 * This class just does one (hack) thing - exposes the otherwise protected
 * "fireApplyEditorValue" method (inherited from CellEditor) so that
 * the parent PropertyList, RuleList or NewPropertyTypeDialog can call it.
 */
class AutoApplyTextCellEditor extends TextCellEditor {

    /**
     * The PropertyList, RuleList or NewPropertyTypeDialog that owns the editor.
     */
    final Object owner;

    public AutoApplyTextCellEditor(Object owner, Composite parent) {
        super(parent);
        this.owner = owner;
    }

    /**
     * Made public so the owning PropertyList can commit the typed text, for example when focus is
     * lost.
     * Made public so RuleList's focus listener can commit the edited value.
     */
    public void fireApplyEditorValue() {
        super.fireApplyEditorValue();
    }
}
