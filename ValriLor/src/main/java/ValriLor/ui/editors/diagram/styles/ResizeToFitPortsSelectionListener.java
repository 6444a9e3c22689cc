/*
 * Sets the component style's resize-to-fit-ports flag from the state of the button supplied at
 * construction.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

final class ResizeToFitPortsSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;
	private final Button resizeButton;

	ResizeToFitPortsSelectionListener(EditVisualizationDialog dialog,
			Button resizeButton) {
		this.dialog = dialog;
		this.resizeButton = resizeButton;
	}

	/**
	 * The style is cast to ComponentVisualization, so this listener works only while the dialog
	 * edits that kind of style.
	 */
	public void widgetSelected(SelectionEvent evt) {
		// turn automatic resizing to fit ports on or off
		boolean selection = this.resizeButton.getSelection();
		((ComponentVisualization) this.dialog._style)
			.setResizeToFitPorts(selection);
	}
}
