package ValriLor.core.actions;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.ui.actions.ActionBarContributor;
import org.eclipse.gef.ui.actions.AlignmentRetargetAction;
import org.eclipse.gef.ui.actions.DeleteRetargetAction;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.RedoRetargetAction;
import org.eclipse.gef.ui.actions.UndoRetargetAction;
import org.eclipse.gef.ui.actions.ZoomInRetargetAction;
import org.eclipse.gef.ui.actions.ZoomOutRetargetAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Action bar contributions of the diagram pages: undo, redo, delete, zoom in/out, the six
 * alignments and the grid toggle as retarget actions, which DiagramEditor's actions of the same
 * ids handle while a diagram page is active. Copy, paste and print are handed to the workbench's
 * Edit and File actions.
 *
 * It is the diagram part of MultiPageActionBarContributor: that contributor gives it a sub tool
 * bar of its own through contributeToToolBar and shows it only while a diagram page is active.
 */
public class DiagramActionBarContributor extends ActionBarContributor {

	/** Set while init runs; the tool bar items go to the sub tool bar handed over later */
	private boolean _initializing = false;

	/**
	 * @see ActionBarContributor#buildActions()
	 */
	protected void buildActions() {
		// Each retarget action is tied to the editor action with the same id. It is enabled only
		// while the active part supplies a handler for that id.
		addRetargetAction(new UndoRetargetAction());
		addRetargetAction(new RedoRetargetAction());
		addRetargetAction(new DeleteRetargetAction());

		addRetargetAction(new ZoomInRetargetAction());
		addRetargetAction(new ZoomOutRetargetAction());

		addRetargetAction(new AlignmentRetargetAction(PositionConstants.LEFT));
		addRetargetAction(new AlignmentRetargetAction(PositionConstants.CENTER));
		addRetargetAction(new AlignmentRetargetAction(PositionConstants.RIGHT));
		addRetargetAction(new AlignmentRetargetAction(PositionConstants.TOP));
		addRetargetAction(new AlignmentRetargetAction(PositionConstants.MIDDLE));
		addRetargetAction(new AlignmentRetargetAction(PositionConstants.BOTTOM));

		// ShowGridAction has this id.
		RetargetAction grid = new RetargetAction(GEFActionConstants.TOGGLE_GRID_VISIBILITY,
				"Show Grid", IAction.AS_CHECK_BOX);
		grid.setToolTipText("Show or hide the layout grid of the system");
		addRetargetAction(grid);
	}

	/**
	 * @see ActionBarContributor#declareGlobalActionKeys()
	 */
	protected void declareGlobalActionKeys() {
		// These ids are not added as retarget actions. The editor's own copy, paste and print
		// actions are installed as handlers of the workbench's Edit and File entries.
		addGlobalActionKey(ActionFactory.COPY.getId());
		addGlobalActionKey(ActionFactory.PASTE.getId());
		addGlobalActionKey(ActionFactory.PRINT.getId());
	}

	public void init(IActionBars bars) {
		// super.init calls contributeToToolBar with the shared tool bar, and this flag makes that
		// call a no-op. The finally block clears the flag even when init throws; a flag left set
		// would make every later tool bar fill skip silently.
		_initializing = true;
		try {
			super.init(bars);
		} finally {
			_initializing = false;
		}
	}

	/**
	 * Adds the zoom actions to the "zooming" group and the grid toggle to the "visualizations"
	 * group of the plug-in's View menu, when the menu bar has that menu.
	 */
	public void contributeToMenu(IMenuManager menuManager) {
		super.contributeToMenu(menuManager);
		// findUsingPath gives null when the View menu is absent, and the instanceof test covers
		// that. The "zooming" and "visualizations" groups must exist in that menu, since
		// appendToGroup rejects an unknown group.
		IContributionItem item = menuManager.findUsingPath("ValriLor.view");
		if (item instanceof IMenuManager) {
			IMenuManager viewMenu = (IMenuManager) item;
			viewMenu.appendToGroup("zooming", getAction(GEFActionConstants.ZOOM_IN));
			viewMenu.appendToGroup("zooming", getAction(GEFActionConstants.ZOOM_OUT));
			viewMenu.appendToGroup("visualizations", getAction(GEFActionConstants.TOGGLE_GRID_VISIBILITY));
		}
	}

	/**
	 * Fills the diagram pages' tool bar. The call that init makes with the shared tool bar is
	 * skipped, since those items would stay visible on the text and style pages.
	 */
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		if (_initializing)
			return;
		// Each id used here must be one of those registered in buildActions.
		toolBarManager.add(getAction(ActionFactory.UNDO.getId()));
		toolBarManager.add(getAction(ActionFactory.REDO.getId()));
		toolBarManager.add(getAction(ActionFactory.DELETE.getId()));

		toolBarManager.add(new Separator());
		toolBarManager.add(getAction(GEFActionConstants.ZOOM_IN));
		toolBarManager.add(getAction(GEFActionConstants.ZOOM_OUT));

		toolBarManager.add(new Separator());
		toolBarManager.add(getAction(GEFActionConstants.ALIGN_LEFT));
		toolBarManager.add(getAction(GEFActionConstants.ALIGN_CENTER));
		toolBarManager.add(getAction(GEFActionConstants.ALIGN_RIGHT));
		// This separator divides the horizontal alignments from the vertical ones.
		toolBarManager.add(new Separator());
		toolBarManager.add(getAction(GEFActionConstants.ALIGN_TOP));
		toolBarManager.add(getAction(GEFActionConstants.ALIGN_MIDDLE));
		toolBarManager.add(getAction(GEFActionConstants.ALIGN_BOTTOM));

		toolBarManager.add(new Separator());
		toolBarManager.add(getAction(GEFActionConstants.TOGGLE_GRID_VISIBILITY));
	}
}
