/*
 * When the watched control loses focus, calls fireApplyEditorValue on the editor at index 2 of the
 * shared array, which must be an AutoApplyTextCellEditor or the cast fails.
 */
package ValriLor.ui.editors.style.parts;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

final class ApplyOnFocusLost extends FocusAdapter {
	ApplyOnFocusLost(final ElementTypeList elementTypeList, CellEditor[] editors) {
		this.elementTypeList = elementTypeList;
	    this.editors = editors;
	}
    public void focusLost(FocusEvent e) {
      ((AutoApplyTextCellEditor)editors[2]).fireApplyEditorValue();
    }
	final ElementTypeList elementTypeList;
    private final CellEditor[] editors;
  }
