/*
 * Adds a property to the object selected in the property list. It opens a modify dialog over a
 * placeholder property, then on OK renames and fills it from the dialog and adds it through an
 * add-property command run against the list's design. Name errors show an error dialog and other
 * failures are printed. The list is reloaded afterward, even when the dialog is cancelled.
 */
package ValriLor.ui.views.parts;

import ValriLor.model.PropertyCommand;

import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeElement;
import peltaZa.properties.AcmeProperty;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

final class NewPropertyAction extends Action {
	final PropertyList propertyList;

	NewPropertyAction(PropertyList propertyList) {
		this.propertyList = propertyList;
	}

	public void run() {
		PropertyList.AcmePropertyHolder newProperty = propertyList.new AcmePropertyHolder();
		newProperty.property = new AcmeProperty();
		try {
			// The placeholder gets a default name and the selected object as scope before the
			// inheritance checks below, which receive this property. A rejected name is ignored
			// because the dialog supplies the final one.
			newProperty.property.setName("aProp");
			if (propertyList._selectedObject instanceof AcmeElement)
				newProperty.property
						.setScope((AcmeElement) propertyList._selectedObject);
			else if (propertyList._selectedObject instanceof AcmeProperty)
				newProperty.property
						.setScope((AcmeProperty) propertyList._selectedObject);
		} catch (AcmeIllegalNameException e) {
			// Do nothing
		}
		// The bits choose what the dialog lets the user change: details unless the property is
		// inherited, and the value unless its value is inherited. A property that is inherited in
		// both ways yields 0.
		int flag = 0;
		if (!propertyList.isInheritedProperty(newProperty.property)) {
			flag |= ModifyPropertyDialog.MODIFY_DETAILS;
		}
		if (!propertyList.isInheritedValue(newProperty.property)) {
			flag |= ModifyPropertyDialog.MODIFY_VALUE;
		}
		ModifyPropertyDialog dialog = new ModifyPropertyDialog(
				Display.getDefault().getActiveShell(),
				newProperty.property, flag);
		if (dialog.open() == Dialog.OK) {
			try {
				// Scope is cleared before the final name is applied. If that name is rejected, an
				// error is shown and the return skips the reload at the end.
				newProperty.property.setScope(null);
				newProperty.property.setName(dialog._propertyName);
			} catch (AcmeIllegalNameException e) {
				MessageDialog.openError(Display.getDefault()
						.getActiveShell(), "New Property Error", e
						.getMessage());
				return;
			}
			newProperty.property.setValue(dialog._propertyValue);
			newProperty.property.setType(dialog._propertyType);
			// Element and property targets run the same add command. Any other kind of selected
			// object adds nothing.
			if (propertyList._selectedObject instanceof AcmeElement) {
				AcmeElement element = (AcmeElement) propertyList._selectedObject;
				try {
					PropertyCommand command = new PropertyCommand(
							"$AddProp$", element, newProperty.property,
							propertyList._parentView);
					command.execute(propertyList._acmeDesign);
					command.checkError();
				} catch (AcmeIllegalNameException e) {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), "New Property Error", e
							.getMessage());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else {
				if (propertyList._selectedObject instanceof AcmeProperty) {
					AcmeProperty property = (AcmeProperty) propertyList._selectedObject;
					try {
						PropertyCommand command = new PropertyCommand(
								"$AddProp$", property, newProperty.property,
								propertyList._parentView);
						command.execute(propertyList._acmeDesign);
						command.checkError();
					} catch (AcmeIllegalNameException e) {
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(), "New Property Error", e
								.getMessage());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		propertyList.setInput(propertyList._selectedObject);
	}
}
