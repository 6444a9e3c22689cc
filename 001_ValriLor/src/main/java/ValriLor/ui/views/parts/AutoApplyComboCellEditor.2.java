package ValriLor.ui.views.parts;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * This class just does one (hack) thing - exposes the otherwise protected
 * "fireApplyEditorValue" method (inherited from CellEditor) so that
 * the parent PropertyList can call it.
 */
class AutoApplyComboCellEditor extends ComboBoxCellEditor {
	final PropertyList propertyList;

	public AutoApplyComboCellEditor(PropertyList propertyList, Composite parent, String[] items) {
		super(parent, items);
		this.propertyList = propertyList;
	}
	/**
	 * Made public so the owning PropertyList can commit the combo value, for example when focus is
	 * lost.
	 */
	public void fireApplyEditorValue() {
		super.fireApplyEditorValue();
	}
}
