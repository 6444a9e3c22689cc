/*
 * When the type cell loses focus, this listener commits the pending choice by firing apply on the
 * editor at index 2.
 */
package ValriLor.ui.views.parts;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

final class TypeCellFocusListener extends FocusAdapter {
	final PropertyList propertyList;

	private final CellEditor[] editors;
	

	TypeCellFocusListener(PropertyList propertyList, CellEditor[] editors) {
		this.propertyList = propertyList;
		// The array is kept as given. Index 2 must be an AutoApplyComboCellEditor or the cast in
		// focusLost throws.
		this.editors = editors;
	}
	public void focusLost(FocusEvent e) {
		((AutoApplyComboCellEditor)editors[2]).fireApplyEditorValue();
	}
}
