/*
 * Lists candidate elements by name for multiple selection and, on OK, records the chosen elements
 * for getSelections.
 */
package ValriLor.ui.views.parts;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeElement;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class RemoveElementDialog extends Dialog {
	List _elementList;
	AcmeElement[] _elements;
	AcmeEnumeration _candidates;
	
	public RemoveElementDialog(Shell shell, AcmeEnumeration el) {
		super(shell);
		_candidates = el;
	}

	protected Control createDialogArea(Composite parent) {
		Composite p = (Composite)super.createDialogArea(parent);
		
		Label l;
		l = new Label(p,SWT.NONE);
		l.setText("Selections:");
		_elementList = new List(p,SWT.BORDER | SWT.MULTI | SWT.H_SCROLL);
		AcmeElement el;
		// Each candidate is added by name and stored as list data under that name, which okPressed
		// uses to recover the element.
		while(_candidates.moreItems()){
			el=(AcmeElement)_candidates.getNextItem();
			_elementList.add(el.getName());
			_elementList.setData(el.getName(),el);
		}
		return p;
	}
	
	protected void okPressed() {
		String[]	 selections = _elementList.getSelection();
		_elements = new AcmeElement[selections.length];
		// The array has one slot per selected name. getSelections returns null until OK has been
		// pressed.
		for(int i=0;i < selections.length; i++)
			_elements[i] = (AcmeElement)_elementList.getData(selections[i]);
		super.okPressed();
	}
	
	public AcmeElement[] getSelections() {
		return _elements;
	}
}
