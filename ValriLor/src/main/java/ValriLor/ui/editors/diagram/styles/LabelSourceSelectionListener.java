package ValriLor.ui.editors.diagram.styles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

// choose label source
final class LabelSourceSelectionListener extends SelectionAdapter {
	final EditVisualizationDialog dialog;

	LabelSourceSelectionListener(EditVisualizationDialog dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent evt) {
		// Only the newly selected radio button acts, because a deselected one fires an event too.
		if (((Button) evt.widget).getSelection()) {
			// get label source
			if (evt.widget.getData() instanceof Integer) {
				// The source code comes from the button's data, and each option below is enabled
				// only for its own code.
				Integer source = (Integer) evt.widget.getData();
				// The style is updated and the preview redrawn before the controls change. The two
				// checks are independent, so any code other than 4 or 6 disables both the property
				// combo and the text field.
				dialog._style.setLabelSource(source);
				dialog.updatePreview();

				// source 4 takes the label from a property
				if (source.intValue() == 4) {
					dialog._propertyCombo.setEnabled(true);
				} else {
					dialog._propertyCombo.setEnabled(false);
				}

				// source 6 takes the label from the text field
				if (source.intValue() == 6) {
					dialog._labelText.setEnabled(true);
				} else {
					dialog._labelText.setEnabled(false);
				}
			}
		}
	}
}
