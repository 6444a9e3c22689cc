package ValriLor.ui.editors.actions;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.util.Debug;
import ValriLor.util.ValriLorChangeManager;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeRole;
import peltaZa.properties.AcmeProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;

/**
 * Drops the bendpoints set by hand on the selected roles (or on all roles of the selected
 * connectors), so the roles are routed by their connector's role route rules again. Undo gives
 * the bendpoints back.
 */
public class ResetRoleRouteAction extends SelectionAction {

	/** The role property that holds the bendpoints set by hand */
	private static final String BENDPOINTS = "vis-bendpoints";

	private DiagramEditor _editor;

	public ResetRoleRouteAction(DiagramEditor editor, String id) {
		super(editor);
		_editor = editor;
		setId(id);
		setText("Reset Role Route");
		setToolTipText("Routes the selected roles by the role route rules again");
	}

	/**
	 * @return the selected roles and the roles of the selected connectors that have bendpoints
	 */
	protected List getRolesToReset() {
		List roles = new ArrayList();
		for (Iterator i = getSelectedObjects().iterator(); i.hasNext();) {
			Object o = i.next();
			if (!(o instanceof EditPart))
				continue;
			Object model = ((EditPart) o).getModel();
			if (model instanceof AcmeRole)
				addRole(roles, (AcmeRole) model);
			else if (model instanceof AcmeConnector) {
				AcmeEnumeration e = ((AcmeConnector) model).getRoles();
				while (e.moreItems())
					addRole(roles, (AcmeRole) e.getNextItem());
			}
		}
		return roles;
	}

	private static void addRole(List roles, AcmeRole role) {
		// contains keeps a role once when it is selected both directly and through its connector.
		// A role without bendpoints is never added.
		if (role.getProperty(BENDPOINTS) != null && !roles.contains(role))
			roles.add(role);
	}

	protected boolean calculateEnabled() {
		return !getRolesToReset().isEmpty();
	}

	public void run() {
		List roles = getRolesToReset();
		if (!roles.isEmpty())
			execute(new ResetRouteCommand(roles));
	}

	/**
	 * Removes the bendpoint property of each role and adds the same property back on undo.
	 */
	private class ResetRouteCommand extends Command {
		private List _roles;
		private List _properties = new ArrayList();

		ResetRouteCommand(List roles) {
			super("Reset Role Route");
			_roles = roles;
		}

		public void execute() {
			_properties.clear();
			for (Iterator i = _roles.iterator(); i.hasNext();) {
				AcmeRole role = (AcmeRole) i.next();
				AcmeProperty p = role.getProperty(BENDPOINTS);
				// A null is recorded as well, so _properties stays index-aligned with _roles. Undo
				// skips the nulls.
				_properties.add(p);
				if (p != null) {
					role.removeProperty(p);
					ValriLorChangeManager.globalChangeManager.onRemoveProperty(role, p, this);
				}
			}
			refreshConnectors();
		}

		public void undo() {
			for (int i = 0; i < _roles.size(); i++) {
				AcmeRole role = (AcmeRole) _roles.get(i);
				AcmeProperty p = (AcmeProperty) _properties.get(i);
				// A role that has bendpoints again keeps them, and the old ones are not restored.
				if (p == null || role.getProperty(BENDPOINTS) != null)
					continue;
				try {
					role.addProperty(p);
					ValriLorChangeManager.globalChangeManager.onAddProperty(role, p, this);
				} catch (AcmeIllegalNameException e) {
					// A property the role rejects is logged and skipped, and the other roles are
					// still restored.
					Debug.errorln(e);
				}
			}
			refreshConnectors();
		}

		/**
		 * This refreshes the edit part of each role's parent connector; a connector with several
		 * reset roles is refreshed once per role. Roles without a parent or edit part are skipped.
		 */
		private void refreshConnectors() {
			for (Iterator i = _roles.iterator(); i.hasNext();) {
				AcmeRole role = (AcmeRole) i.next();
				if (role.getParent() == null)
					continue;
				EditPart part = _editor.getEditPart(role.getParent());
				if (part != null)
					part.refresh();
			}
		}
	}
}
