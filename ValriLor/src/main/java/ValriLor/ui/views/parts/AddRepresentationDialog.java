/*
 * Collects a name and a set of families, then builds a new representation for the target element.
 * The list is filled from the target's available types, keeping only families. When OK is pressed,
 * a representation is made whose system has the same name, sits in the target's design, and takes
 * each selected family as both a declared and an instantiated type. getRepresentation returns that
 * result after OK and null before then or on cancel.
 */
package ValriLor.ui.views.parts;

import ValriLor.util.Listeners;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.filters.AcmeObjectFilter;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeSystem;
import peltaZa.representations.AcmeRepresentation;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddRepresentationDialog extends Dialog {
	
	protected AcmeElement _target;
	protected Text _name;
	protected List _families;
	protected AcmeRepresentation _rep;
	
	public AddRepresentationDialog(Shell shell, AcmeElement target) {
		super(shell);
		_target = target;
	}

	
	
	protected Control createDialogArea(Composite parent) {
		Control top = super.createDialogArea(parent);
		
		Composite area = new Composite((Composite) top, SWT.NONE);
		GridLayout ag = new GridLayout(2, false);
		area.setLayout(ag);
		
		Label nameLabel = new Label(area, SWT.NONE);
		nameLabel.setText("Name:");
		
		_name = new Text(area, SWT.BORDER | SWT.SINGLE);
		// Each keystroke is checked by the shared listener before it reaches the name field.
		_name.addVerifyListener(Listeners.VERIFY_ACMEID);
		_name.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
		
		Label familiesLabel = new Label(area, SWT.NONE);
		familiesLabel.setText("Select families for the system");
		GridData lld = new GridData(GridData.GRAB_HORIZONTAL);
		lld.horizontalSpan = 256;
		familiesLabel.setLayoutData(lld);
		
		_families = new List(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		
		GridData fld = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		fld.horizontalSpan = 4;
		fld.horizontalAlignment = GridData.FILL;
		fld.verticalAlignment = GridData.FILL;
		_families.setLayoutData(fld);
		
		setValues();
		
		return area;
	}

	protected void setValues() {
		AcmeEnumeration types = _target.getAvailableTypes();
		// Filter out all elements but AcmeFamilies
		types = types.castToAcmeSetVector().enumerate(new AcmeObjectFilter() {
			public boolean test(AcmeObject obj) {
				return obj instanceof AcmeFamily;
			}
		});
		String[] ss = new String[types.getSize()];
		while (types.moreItems()) {
			AcmeFamily fam = (AcmeFamily) types.getNextItem();
			this._families.add(fam.getTypeName());
			// Each family is stored under its type name so okPressed can map the selected strings
			// back to family objects. If two families share a name, the later one replaces the
			// earlier under that key.
			this._families.setData(fam.getTypeName(), fam);
		}
	}
	
	/**
	 * Widget values are read before super.okPressed, which closes the dialog and disposes the
	 * widgets.
	 */
	protected  void okPressed() {
		_rep = new AcmeRepresentation();
		String name = this._name.getText();
		try {
			_rep.setName(name);
		} catch (AcmeIllegalNameException e1) {
		}
		// The system takes the same text as the representation, whatever setName did with it.
		_rep.setSystem(new AcmeSystem(name));
		_rep.getSystem().setParentDesign(_target.getParentDesign());
		String[] selections = _families.getSelection();
		for (int i = 0; i < selections.length; i++) {
			AcmeFamily fam = (AcmeFamily) _families.getData(selections[i]);
			// Each selected family is added both as a declared type and as an instantiated type of
			// the new system.
			_rep.getSystem().addDeclaredType(fam);
			_rep.getSystem().addInstantiatedType(fam);
		}
		super.okPressed();
	}

	/**
	 * Null until OK has been pressed, and it stays null if the dialog is cancelled.
	 */
	public AcmeRepresentation getRepresentation() {
		return _rep;
	}
}
