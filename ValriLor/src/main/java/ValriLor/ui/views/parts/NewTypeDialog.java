/*
 * Collects a name and optional supertypes, and on OK builds a new element type whose concrete
 * class matches the category passed in. The constructor copies the candidate types into a set
 * sorted by element name. The dialog area lists them by type name and stores each type as widget
 * data under that name. OK starts disabled and is enabled only while the name text is non-empty.
 * After OK, getNewType returns the built type.
 */
package ValriLor.ui.views.parts;

import ValriLor.util.Listeners;
import ValriLor.util.Utils;

import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeGroupType;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRoleType;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog for creating a new element type, optionally with supertypes.
 */

public class NewTypeDialog extends Dialog {
	protected List _types;
	protected Text _name;

	protected AcmeElementType _newType;
	/**
	 * Null when no candidate list was given. In that case fillTypes adds nothing and no supertypes
	 * can be chosen.
	 */
	protected SortedSet _availableTypes;
	protected Class _category;
	/**
	 * These lazily resolved class objects are shared by all instances. okPressed compares them by
	 * identity against the category.
	 */
	static Class componentTypeClass;
	static Class connectorTypeClass;
	static Class portTypeClass;
	static Class roleTypeClass;
	static Class groupTypeClass;
	static Class familyClass;

	public NewTypeDialog(Shell shell, java.util.List availableTypes,
			Class category) {
		super(shell);
		if (availableTypes != null) {
			_availableTypes = new TreeSet(
					new Utils.AcmeElementNameComparator());
			_availableTypes.addAll(availableTypes);
		}
		_category = category;
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite top = new Composite(area, SWT.NONE);
		GridLayout tgl = new GridLayout(2, false);
		top.setLayout(tgl);

		Label nL = new Label(top, SWT.NONE);
		nL.setText("Name: ");

		_name = new Text(top, SWT.BORDER);
		_name.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				getButton(OK).setEnabled(_name.getText().length() > 0);
			}
		});
		_name.addVerifyListener(Listeners.VERIFY_ACMEID);

		Label tL = new Label(top, SWT.NONE);
		tL.setText("Select supertypes:");
		GridData tlgd = new GridData();
		tlgd.horizontalSpan = GridData.FILL_HORIZONTAL;
		tL.setLayoutData(tlgd);

		_types = new List(top, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		GridData tgd = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		tgd.horizontalSpan = 4;
		tgd.horizontalAlignment = GridData.FILL;
		tgd.verticalAlignment = GridData.FILL;
		_types.setLayoutData(tgd);

		fillTypes();

		return area;
	}

	protected void fillTypes() {
		// no available types were given
		if (_availableTypes == null) {
			return;
		}
		Iterator i = _availableTypes.iterator();
		while (i.hasNext()) {
			AcmeElementType et = (AcmeElementType) i.next();
			_types.add(et.getTypeName());
			// okPressed maps a selected name back to its type through this data entry.
			_types.setData(et.getTypeName(), et);
			}
	}

	/**
	 * Each class is looked up only while its cached static is null, and a failed lookup is
	 * rethrown as NoClassDefFoundError. Categories are tested in this order: component, connector,
	 * port, role, group, family. The first class identical to the category picks the constructor.
	 */
	protected void okPressed() {
		Class componentClass = componentTypeClass;
		if (componentClass == null) {
			try {
				componentClass = Class
						.forName("peltaZa.elements.AcmeComponentType");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			componentTypeClass = componentClass;
		}
		if (_category == componentClass) {
			_newType = new AcmeComponentType(_name.getText());
		} else {
			Class connectorClass = connectorTypeClass;
			if (connectorClass == null) {
				try {
					connectorClass = Class
							.forName("peltaZa.elements.AcmeConnectorType");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				connectorTypeClass = connectorClass;
			}
			if (_category == connectorClass) {
				_newType = new AcmeConnectorType(_name.getText());
			} else {
				Class portClass = portTypeClass;
				if (portClass == null) {
					try {
						portClass = Class
								.forName("peltaZa.elements.AcmePortType");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					portTypeClass = portClass;
				}
				if (_category == portClass) {
					_newType = new AcmePortType(_name.getText());
				} else {
					Class roleClass = roleTypeClass;
					if (roleClass == null) {
						try {
							roleClass = Class
									.forName("peltaZa.elements.AcmeRoleType");
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
						roleTypeClass = roleClass;
					}
					if (_category == roleClass) {
						_newType = new AcmeRoleType(_name.getText());
					} else {
						Class groupClass = groupTypeClass;
						if (groupClass == null) {
							try {
								groupClass = Class
										.forName("peltaZa.elements.AcmeGroupType");
							} catch (ClassNotFoundException e) {
								throw new NoClassDefFoundError(e.getMessage());
							}
							groupTypeClass = groupClass;
						}
						if (_category == groupClass) {
							_newType = new AcmeGroupType(_name.getText());
						} else {
							Class familyCls = familyClass;
							if (familyCls == null) {
								try {
									familyCls = Class
											.forName("peltaZa.elements.AcmeFamily");
								} catch (ClassNotFoundException e) {
									throw new NoClassDefFoundError(e
											.getMessage());
								}
								familyClass = familyCls;
							}
							// If the category matches none of the six classes, no type is built
							// and _newType keeps its previous value.
							if (_category == familyCls) {
								_newType = new AcmeFamily(_name.getText());
							}
						}
					}

				}
			}
		}

		// Each selected name is turned back into its type through the data stored in fillTypes and
		// added as a supertype.
		String[] selections = _types.getSelection();
		for (int i = 0; i < selections.length; i++) {
			_newType.addSuperType((AcmeElementType) _types
					.getData(selections[i]));
		}
		// The type is complete before the dialog closes, so getNewType is ready once open returns
		// OK.
		super.okPressed();
	}

	public AcmeElementType getNewType() {
		return _newType;
	}

	protected Control createButtonBar(Composite parent) {
		Control c = super.createButtonBar(parent);
		// The OK button exists only after the button bar is built, so it is disabled here. The
		// name listener re-enables it once text is entered.
		getButton(Dialog.OK).setEnabled(false);
		return c;
	}
}
