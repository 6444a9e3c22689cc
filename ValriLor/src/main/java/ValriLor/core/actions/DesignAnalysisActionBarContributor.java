/*
 * Keeps Edit > Undo and Redo tied to the analysis page shown and refreshed from that page's
 * command stack. setActiveEditor makes the actions when the page changes, installs them as global
 * handlers and hands the stack to listenTo. listenTo keeps the one listener on a single stack at a
 * time, and every stack change refreshes both actions through updateStackActions. dispose detaches
 * the listener first, then releases the actions.
 */
package ValriLor.core.actions;

import ValriLor.ui.editors.DesignAnalysisEditor;

import java.util.EventObject;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * Contributor of the family's read-only "Analysis" page (DesignAnalysisEditor). Edit > Undo and
 * Redo act on the design's command stack, as on the other pages; Edit > Delete has nothing to
 * delete here.
 */
public class DesignAnalysisActionBarContributor extends EditorActionBarContributor {

    private IEditorPart _editor = null;
    private UndoAction _undoAction = null;
    private RedoAction _redoAction = null;
    private CommandStack _commandStack = null;
    /**
     * One shared listener; listenTo moves it between stacks so it is never registered twice.
     */
    private CommandStackListener _stackListener = new CommandStackListener() {
        public void commandStackChanged(EventObject event) {
            updateStackActions();
        }
    };

    /**
     * Makes undo and redo for the analysis page shown (once per page) and installs them, with
     * no Delete handler, as the global Edit handlers.
     */
    public void setActiveEditor(IEditorPart targetEditor) {
        // Other editors leave the current actions, handlers and listener untouched.
        if (!(targetEditor instanceof DesignAnalysisEditor)) {
            return;
        }
        // Coming back to the same page reuses its actions instead of rebuilding them.
        if (targetEditor != _editor) {
            disposeActions();
            _editor = targetEditor;
            _undoAction = new UndoAction(targetEditor);
            _redoAction = new RedoAction(targetEditor);
        }
        IActionBars bars = getActionBars();
        bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), _undoAction);
        bars.setGlobalActionHandler(ActionFactory.REDO.getId(), _redoAction);
        bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), null);
        // A null adapter only detaches the listener from the previous stack.
        listenTo((CommandStack)targetEditor.getAdapter(CommandStack.class));
        updateStackActions();
        bars.updateActionBars();
    }

    private void listenTo(CommandStack stack) {
        if (stack == _commandStack) {
            return;
        }
        if (_commandStack != null) {
            _commandStack.removeCommandStackListener(_stackListener);
        }
        _commandStack = stack;
        if (_commandStack != null) {
            _commandStack.addCommandStackListener(_stackListener);
        }
    }

    private void updateStackActions() {
        // Undo and redo are made and disposed together, so checking one covers both.
        if (_undoAction != null) {
            _undoAction.update();
            _redoAction.update();
        }
    }

    private void disposeActions() {
        if (_undoAction != null) {
            _undoAction.dispose();
            _redoAction.dispose();
            _undoAction = null;
            _redoAction = null;
        }
    }

    public void dispose() {
        // Detaching first stops a late stack event from updating disposed actions.
        listenTo(null);
        disposeActions();
        _editor = null;
        super.dispose();
    }
}
