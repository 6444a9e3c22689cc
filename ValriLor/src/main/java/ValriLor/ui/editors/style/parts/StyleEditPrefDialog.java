/*
 * A question dialog with OK and Cancel buttons, shown when a family has no associated style. Two
 * radio choices sit beneath the message. The choice is kept in _selection: 1 means create a new
 * style and 2 means edit the current visualization. RadioSelectionListener updates that value, and
 * getSelection returns it once the dialog has closed.
 */
package ValriLor.ui.editors.style.parts;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class StyleEditPrefDialog extends MessageDialog {
	/**
	 * Defaults to 1, so "Create new style" is preselected when the custom area is built.
	 */
	int _selection = 1;

	Button radio1;
	private Button radio2;

    StyleEditPrefDialog(Shell parentShell) {
        super(parentShell, getTitle(), null, getMessage(), MessageDialog.QUESTION,
			new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL },
			0);
    }

    private static String getTitle() {
        return "Confirm";
    }
    
    private static String getMessage() {
        return "The family does not have an associated style. Select from the following options:";
    }

	protected Control createCustomArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		GridLayout gl = new GridLayout();
		gl.marginWidth = 60;
		composite.setLayout(gl);

		radio1 = new Button(composite, SWT.RADIO);
		radio1.addSelectionListener(selectionListener);
		String text1 = "Create new style";
		radio1.setText(text1);

		radio2 = new Button(composite, SWT.RADIO);
		radio2.addSelectionListener(selectionListener);
		String text2 = "Edit current visualization";
		radio2.setText(text2);

		// The radios are set from _selection rather than hard-coded, so a value stored before the
		// area is built shows as selected.
		radio1.setSelection(_selection == 1);
		radio2.setSelection(_selection == 2);
		
		return composite;
	}

	/**
	 * Assigned during construction, after the MessageDialog constructor returns; createCustomArea
	 * runs only when the dialog opens, so the listener already exists by then.
	 */
	private SelectionListener selectionListener = new RadioSelectionListener(this);
	
	public int getSelection() {
		return _selection;
	}
}
