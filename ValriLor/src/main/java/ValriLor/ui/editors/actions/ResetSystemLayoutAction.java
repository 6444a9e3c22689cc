package ValriLor.ui.editors.actions;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.styles.Location;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;

/**
 * Gives the elements that were moved by hand back to the automatic layout of the system's
 * visualization (its regions and placement rules). Enabled while some element placed by a rule
 * has been moved by hand; undo puts those elements back where they were.
 */
public class ResetSystemLayoutAction extends SelectionAction {

	private DiagramEditor _editor;

	public ResetSystemLayoutAction(DiagramEditor editor, String id) {
		super(editor);
		_editor = editor;
		setId(id);
		setText("Reset System Layout");
		setToolTipText("Places the elements moved by hand by the layout rules again");
	}

	protected boolean calculateEnabled() {
		// Without a viewer or a system, the view is never asked for and the action is disabled.
		SystemView view = (_editor.getGraphicalViewer() == null || _editor.getAcmeSystem() == null)
			? null : _editor.getSystemView();
		if (view == null || view.getChildLocations() == null)
			return false;
		for (Iterator i = view.getChildLocations().values().iterator(); i.hasNext();) {
			// status 1: moved by hand
			if (((Location) i.next()).getStatus() == 1)
				return true;
		}
		return false;
	}

	public void run() {
		SystemView view = _editor.getSystemView();
		if (view != null)
			execute(new ResetLayoutCommand(view));
	}

	/**
	 * Runs SystemView.resetLayout, which clears the stored locations of the hand-moved elements,
	 * and keeps what it returns for SystemView.undoResetLayout.
	 */
	private class ResetLayoutCommand extends Command {
		private SystemView _view;
		private HashMap _locations;

		ResetLayoutCommand(SystemView view) {
			super("Reset System Layout");
			_view = view;
		}

		public void execute() {
			// The returned map is all that undo has to restore from. A redo calls resetLayout
			// again and replaces it.
			_locations = _view.resetLayout();
			refreshDiagram();
		}

		public void undo() {
			_view.undoResetLayout(_locations);
			refreshDiagram();
		}

		private void refreshDiagram() {
			// Locations are recomputed before the refresh, so the edit parts read the new ones.
			_view.computeChildLocations();
			EditPart root = _editor.getRootEditPart();
			if (root != null)
				root.refresh();
		}
	}
}
