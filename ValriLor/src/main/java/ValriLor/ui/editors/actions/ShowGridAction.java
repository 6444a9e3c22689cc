package ValriLor.ui.editors.actions;

import ValriLor.ui.editors.DiagramEditor;

import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.Action;

/**
 * Shows or hides the layout grid (the regions of the system's visualization) drawn behind the
 * diagram. Its id is GEF's grid toggle id, so the diagram tool bar's grid button runs it.
 */
public class ShowGridAction extends Action {

	private DiagramEditor _editor;

	public ShowGridAction(DiagramEditor editor) {
		super("Show Grid", AS_CHECK_BOX);
		_editor = editor;
		setId(GEFActionConstants.TOGGLE_GRID_VISIBILITY);
		setToolTipText("Show or hide the layout grid of the system");
		setChecked(editor.isShowGrid());
	}

	/**
	 * The check mark is read from the editor's flag, so it follows the grid state even when that
	 * changed without this action.
	 */
	public boolean isChecked() {
		return _editor.isShowGrid();
	}

	public void run() {
		_editor.setShowGrid(!_editor.isShowGrid());
		setChecked(_editor.isShowGrid());
		// The grid is only repainted once the viewer and its control exist.
		if (_editor.getGraphicalViewer() != null && _editor.getGraphicalViewer().getControl() != null)
			_editor.getGraphicalViewer().getControl().redraw();
	}
}
