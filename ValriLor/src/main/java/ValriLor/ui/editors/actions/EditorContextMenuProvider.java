package ValriLor.ui.editors.actions;

import ValriLor.model.RepresentationCommand;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.util.IMenuBuilder;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The context menu of a diagram page. It is rebuilt each time it opens from the enabled actions of
 * the editor's registry, in the standard GEF groups; the type and family assignments and the port
 * adjustments are submenus built by their IMenuBuilder actions.
 */
public class EditorContextMenuProvider extends ContextMenuProvider {

	private ActionRegistry _actionRegistry;

	public EditorContextMenuProvider(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer);
		_actionRegistry = registry;
	}

	/**
	 * Sets the editor the menu belongs to, and registers the menu with the editor's site so
	 * contributions to the diagram's popup menu from plug-ins are added too.
	 */
	public void setEditorPart(DiagramEditor editor) {
		// Without a site, plug-in contributions are not added to the menu.
		if (editor.getSite() != null)
			editor.getSite().registerContextMenu(this, getViewer());
	}

	public void buildContextMenu(IMenuManager menu) {
		// The groups must exist before anything is added, because appendToGroup throws for a group
		// the menu lacks.
		GEFActionConstants.addStandardActionGroups(menu);
		// This runs on every build, so the new-element actions get the point where this menu
		// opened, not an earlier one.
		rememberMenuLocation();

		addAction(menu, GEFActionConstants.GROUP_UNDO, ActionFactory.UNDO.getId());
		addAction(menu, GEFActionConstants.GROUP_UNDO, ActionFactory.REDO.getId());

		addAction(menu, GEFActionConstants.GROUP_COPY, ActionFactory.COPY.getId());
		addAction(menu, GEFActionConstants.GROUP_COPY, ActionFactory.PASTE.getId());

		addAction(menu, GEFActionConstants.GROUP_EDIT, NewElementAction.NEW_COMPONENT);
		addAction(menu, GEFActionConstants.GROUP_EDIT, NewElementAction.NEW_CONNECTOR);
		addAction(menu, GEFActionConstants.GROUP_EDIT, NewElementAction.NEW_PORT);
		addAction(menu, GEFActionConstants.GROUP_EDIT, NewElementAction.NEW_ROLE);
		addAction(menu, GEFActionConstants.GROUP_EDIT, NewBindingAction.ID);
		addAction(menu, GEFActionConstants.GROUP_EDIT, GEFActionConstants.DIRECT_EDIT);
		addAction(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.DELETE.getId());

		// These ids must match the ids the actions are registered under, or the entries are
		// silently left out.
		addAction(menu, GEFActionConstants.GROUP_REST, "$AssignType$");
		addAction(menu, GEFActionConstants.GROUP_REST, "$UnAssignType$");
		addAction(menu, GEFActionConstants.GROUP_REST, "$AssignFamily$");
		addAction(menu, GEFActionConstants.GROUP_REST, "$UnAssignFamily$");
		addAction(menu, GEFActionConstants.GROUP_REST, RepresentationCommand.ADD_REP);
		addAction(menu, GEFActionConstants.GROUP_REST, RepresentationCommand.REMOVE_REP);
		addAction(menu, GEFActionConstants.GROUP_REST, "$NavUpRep$");

		MenuManager alignMenu = new MenuManager("Align");
		addAction(alignMenu, null, GEFActionConstants.ALIGN_LEFT);
		addAction(alignMenu, null, GEFActionConstants.ALIGN_CENTER);
		addAction(alignMenu, null, GEFActionConstants.ALIGN_RIGHT);
		addAction(alignMenu, null, GEFActionConstants.ALIGN_TOP);
		addAction(alignMenu, null, GEFActionConstants.ALIGN_MIDDLE);
		addAction(alignMenu, null, GEFActionConstants.ALIGN_BOTTOM);
		// The Align submenu appears only when at least one align action is enabled, so no empty
		// submenu is shown.
		if (!alignMenu.isEmpty())
			menu.appendToGroup(GEFActionConstants.GROUP_VIEW, alignMenu);
		addAction(menu, GEFActionConstants.GROUP_VIEW, "$ResetSystemLayout$");
		addAction(menu, GEFActionConstants.GROUP_VIEW, "$ResetPortAlignment$");
		addAction(menu, GEFActionConstants.GROUP_VIEW, "$AdjustPortAlignment$");
		addAction(menu, GEFActionConstants.GROUP_VIEW, "$ResetRoleRoute$");
		addAction(menu, GEFActionConstants.GROUP_VIEW, "edvisln");
		addAction(menu, GEFActionConstants.GROUP_VIEW, GEFActionConstants.ZOOM_IN);
		addAction(menu, GEFActionConstants.GROUP_VIEW, GEFActionConstants.ZOOM_OUT);
		addAction(menu, GEFActionConstants.GROUP_VIEW, GEFActionConstants.TOGGLE_GRID_VISIBILITY);

		addAction(menu, GEFActionConstants.GROUP_PRINT, ActionFactory.PRINT.getId());
		addAction(menu, GEFActionConstants.GROUP_SAVE, ActionFactory.SAVE.getId());
	}

	/**
	 * Adds the registered action with the given id if it is enabled; an IMenuBuilder action adds
	 * the submenu it builds instead.
	 * @param group the group to append to, or null to add at the end
	 */
	private void addAction(IMenuManager menu, String group, String id) {
		IAction action = _actionRegistry.getAction(id);
		// Unregistered or disabled actions are left out rather than shown greyed.
		if (action == null || !action.isEnabled())
			return;
		if (action instanceof IMenuBuilder) {
			IMenuManager submenu = ((IMenuBuilder) action).buildMenu();
			// A builder that yields no items adds nothing, not an empty submenu.
			if (submenu == null || submenu.isEmpty())
				return;
			if (group == null)
				menu.add(submenu);
			else
				menu.appendToGroup(group, submenu);
		} else if (group == null)
			menu.add(action);
		else
			menu.appendToGroup(group, action);
	}

	/**
	 * Hands the point where the menu opens (the mouse position, in the viewer control's
	 * coordinates) to the actions that create elements, which put the new element there.
	 */
	private void rememberMenuLocation() {
		Control control = getViewer().getControl();
		org.eclipse.swt.graphics.Point location = null;
		// The cursor position is in display coordinates and is converted to the control's. With no
		// usable control it stays null, and new elements then go to the middle of the visible
		// area.
		if (control != null && !control.isDisposed())
			location = control.toControl(control.getDisplay().getCursorLocation());
		String[] ids = { NewElementAction.NEW_COMPONENT, NewElementAction.NEW_CONNECTOR,
				NewElementAction.NEW_PORT, NewElementAction.NEW_ROLE };
		for (int i = 0; i < ids.length; i++) {
			IAction action = _actionRegistry.getAction(ids[i]);
			if (action instanceof NewElementAction)
				((NewElementAction) action).setMenuLocation(location);
		}
	}
}
