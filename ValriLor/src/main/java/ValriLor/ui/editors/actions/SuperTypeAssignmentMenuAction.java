/*
 * Builds context submenus that add or remove supertypes and superfamilies of a selected Acme
 * element type, and runs the chosen entry. The instance placed in the editor is a group action
 * whose buildMenu reads the first selected object and creates leaf instances of this same class.
 * Each leaf is marked individual and holds the chosen supertype and the type being edited. Running
 * a leaf turns those two fields into a SupertypeAssignmentCommand and executes it, while the group
 * instance never executes anything. Types named system, component, connector, port, role or group
 * are never offered as entries.
 */
package ValriLor.ui.editors.actions;

import ValriLor.model.SupertypeAssignmentCommand;
import ValriLor.util.IMenuBuilder;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.filters.AcmeObjectFilter;
import peltaZa.core.filters.ComponentTypeEnumFilter;
import peltaZa.core.filters.ConnectorTypeEnumFilter;
import peltaZa.core.filters.PortTypeEnumFilter;
import peltaZa.core.filters.RoleTypeEnumFilter;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRoleType;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class SuperTypeAssignmentMenuAction extends SelectionAction implements IMenuBuilder {
	/**
	 * Leaf actions for the add entries, keyed by candidate supertype, so repeated menu builds
	 * reuse the same action objects.
	 */
	private Map _assignActionCache = new HashMap();
	/**
	 * Keyed by supertype and looked up when building the remove entries.
	 */
	private Map _unassignActionCache = new HashMap();
	
	/**
	 * Its type is the action key, one of $AssignType$, $AssignFamily$, $UnAssignType$ or
	 * $UnAssignFamily$, and it decides both the menu contents and the command kind.
	 */
	Request _request;
	/**
	 * True for the group instance; leaves built by buildMenu clear it, and run and getCommand act
	 * only when it is false.
	 */
	private boolean isGroupAction = true;
	/**
	 * The supertype a leaf adds or removes, fixed when the leaf is created.
	 */
	private AcmeElementType _superType;
	/**
	 * The selected type a leaf edits; it is reassigned on every menu build.
	 */
	private AcmeElementType _targetType;

	/**
	 * An unrecognised key leaves the text unset, but it still becomes the id and the request type.
	 */
	public SuperTypeAssignmentMenuAction(IEditorPart part, String type) {
		super(part);
		if (type.equals("$AssignType$"))
			setText("Add supertype");
		else if (type.equals("$AssignFamily$"))
			setText("Add superfamily");
		else if (type.equals("$UnAssignFamily$"))
			setText("Remove superfamily");
		else if (type.equals("$UnAssignType$"))
			setText("Remove supertype");
		setId(type);
		_request = new Request(type);
	}

	/**
	 * A leaf is always enabled; the group action needs a non-empty selection whose first item is
	 * an element type.
	 */
	protected boolean calculateEnabled() {
		if(isGroupAction) {
			if(getSelectedObjects().size() == 0)
				return false;
			else if(!(getSelectedObjects().get(0) instanceof AcmeElementType))
				return false;
		}
		return true;
	}

	public IMenuManager buildMenu() {
		MenuManager manager = new MenuManager(getText());
		if (getSelectedObjects().size() == 0)
			return manager;

		if (getSelectedObjects().get(0) instanceof AcmeElementType) {
			AcmeElementType eType = (AcmeElementType) getSelectedObjects()
					.get(0);

			if (_request.getType().equals("$UnAssignFamily$")
					|| _request.getType().equals("$UnAssignType$")) {
				// For removal, every supertype of the selected type becomes an entry unless its
				// name is one of the built-in names below.
				AcmeEnumeration types = eType.getSuperTypes().enumerate();

				while (types.moreItems()) {
					AcmeElementType type = (AcmeElementType) types
							.getNextItem();
					if (type.getTypeName().equals("system")
							|| type.getTypeName().equals("component")
							|| type.getTypeName().equals("connector")
							|| type.getTypeName().equals("port")
							|| type.getTypeName().equals("role")
							|| type.getTypeName().equals("group"))
						continue;
					SuperTypeAssignmentMenuAction action = null;

					if (_unassignActionCache.containsKey(type)) {
						action = (SuperTypeAssignmentMenuAction) _unassignActionCache.get(type);
					}
					else {
						action = new SuperTypeAssignmentMenuAction(
								(IEditorPart)getWorkbenchPart(), (String) _request.getType());
						action.setIndividualAction();
						action._superType = type;
					}
					// Target and label are reset on each build, so a reused leaf always acts on
					// the current selection.
					action._targetType = eType;
					action.setText(type.getTypeName());
					manager.add(action);
				}
				return manager;
			}

			if (_request.getType().equals("$AssignFamily$")
					|| _request.getType().equals("$AssignType$")) {
				// Candidates come from getAvailableTypes, so the selected type itself and types of
				// another kind are never listed.
				AcmeEnumeration types = getAvailableTypes(eType);

				while (types.moreItems()) {
					AcmeElementType type = (AcmeElementType) types
							.getNextItem();
					SuperTypeAssignmentMenuAction action = null;
					if (_assignActionCache.containsKey(type)) {
						action = (SuperTypeAssignmentMenuAction) _assignActionCache.get(type);
					} else {
						action = new SuperTypeAssignmentMenuAction(
								(IEditorPart)getWorkbenchPart(), (String) _request.getType());
						action.setIndividualAction();
						action._superType = type;
						_assignActionCache.put(type, action);
					}
					action._targetType = eType;
					action.setText(type.getTypeName());
					manager.add(action);
				}

				// The import entry always comes last, after the family candidates.
				if (_request.getType().equals("$AssignFamily$")) {
					// add an Import action at the end of the menu
					ImportFamilyAction action = new ImportFamilyAction(
							(IEditorPart)getWorkbenchPart());
					manager.add(action);
				}
				
				return manager;

			}
		}
		return manager;

	}

	/**
	 * Filters in two passes. First it drops the type itself and, among element types, the built-in
	 * names. Then it keeps only entries of the same kind as the type, for example only those
	 * passing PortTypeEnumFilter for a port type, or only families for a family. Any other kind
	 * gets an empty enumeration and therefore an empty menu.
	 */
	private AcmeEnumeration getAvailableTypes(AcmeElementType type) {
		AcmeEnumeration types = type.getAvailableTypes();
		
		types = types.castToAcmeSetVector().enumerate(new AcmeObjectFilter() {
			public boolean test(AcmeObject o) {
				if (o instanceof AcmeElementType) {
					AcmeElementType t = (AcmeElementType) o;
					return (!o.equals(type)
							&& !t.getTypeName().equals("system")
							&& !t.getTypeName().equals("component")
							&& !t.getTypeName().equals("connector")
							&& !t.getTypeName().equals("port")
							&& !t.getTypeName().equals("role") && !t
							.getTypeName().equals("group"));
				}
					return (!o.equals(type));
			}

		});


		if (type instanceof AcmeComponentType) {
			types = types.castToAcmeVector().enumerate(
					new ComponentTypeEnumFilter());
		} else if (type instanceof AcmeConnectorType) {
			types = types.castToAcmeVector().enumerate(
					new ConnectorTypeEnumFilter());
		} else if (type instanceof AcmePortType) {
			types = types.castToAcmeVector().enumerate(
					new PortTypeEnumFilter());
		} else if (type instanceof AcmeRoleType) {
			types = types.castToAcmeVector().enumerate(new RoleTypeEnumFilter());
		} else if (type instanceof AcmeFamily) {
			types = types.castToAcmeVector().enumerate(new AcmeObjectFilter() {
				public boolean test(AcmeObject o) {
					return (o instanceof AcmeFamily);
				}
			});
		} else
			types = new AcmeEnumeration();
		return types;
	}

	private void setIndividualAction() {
		isGroupAction = false;
	}

	/**
	 * Returns null for the group action, or when no target has been set by a menu build yet.
	 */
	private Command getCommand() {
		if (isGroupAction == false && _targetType != null) {
			Command command = new SupertypeAssignmentCommand(
							(String) _request.getType(), _targetType,
							_superType, null);
			return command;
		}
		return null;
	}

	/**
	 * Only leaves act; removing a superfamily first asks for confirmation, and cancelling leaves
	 * the model untouched.
	 */
	public void run() {
		if (isGroupAction == false) {
			if (_request.getType().equals("$UnAssignFamily$")) {
				// This is a dangerous method, warn user
				if (MessageDialog.openConfirm(Display.getDefault()
						.getActiveShell(), "Command confirm",
						"This command cannot be undone"))
					execute(getCommand());
			} else
				execute(getCommand());
		}
	}
}
