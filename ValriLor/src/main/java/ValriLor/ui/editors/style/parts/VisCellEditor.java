/*
 * Dialog-button cell editor whose button opens the owning list's style dialogs through
 * handleDoubleClick; returning null leaves the cell value unchanged.
 */
package ValriLor.ui.editors.style.parts;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class VisCellEditor extends DialogCellEditor {

	final ElementTypeList owner;

	public VisCellEditor(ElementTypeList owner, Composite parent) {
		super(parent);
		this.owner = owner;
	}

	protected Object openDialogBox(Control cellEditorWindow) {
		owner.handleDoubleClick();
		return null;
	}
}
