/*
 * Text cell editor for the type list that makes fireApplyEditorValue public, so code outside the
 * editor can commit the value typed into a cell.
 */
package ValriLor.ui.editors.style.parts;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

class AutoApplyTextCellEditor extends TextCellEditor {
	final ElementTypeList owner;

	public AutoApplyTextCellEditor(ElementTypeList owner, Composite parent) {
		super(parent);
		this.owner = owner;
	}

	public void fireApplyEditorValue() {
		super.fireApplyEditorValue();
	}
}
