package ValriLor.ui.views.parts;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * This class just does one (hack) thing - exposes the otherwise protected
 * "fireApplyEditorValue" method (inherited from CellEditor) so that
 * the parent PropertyList can call it.
 */ 
class AutoApplyTextCellEditor extends TextCellEditor {
	final PropertyList propertyList;

	public AutoApplyTextCellEditor(PropertyList propertyList, Composite parent) {
		super(parent);
		this.propertyList = propertyList;
	}
	/**
	 * Made public so the owning PropertyList can commit the typed text, for example when focus is
	 * lost.
	 */
	public void fireApplyEditorValue() {
		super.fireApplyEditorValue();
	}
}
