/*
 * Records which radio button of the style preference dialog became selected: radio1 stores 1 in
 * the dialog's _selection, and any other button stores 2.
 */
package ValriLor.ui.editors.style.parts;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

final class RadioSelectionListener extends SelectionAdapter {
	RadioSelectionListener(final StyleEditPrefDialog dialog) {
	    this.dialog = dialog;
    }
    public void widgetSelected(SelectionEvent e) {
		Button button = (Button) e.widget;
		// Selection events also fire for the button being turned off, and this check ignores them.
		if (button.getSelection()) {
			dialog._selection = button == dialog.radio1 ? 1 : 2;
		}
	}
    final StyleEditPrefDialog dialog;
}
