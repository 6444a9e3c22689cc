package ValriLor.core.actions;

import ValriLor.ui.editors.AcmeStyleEditor;

import java.util.EventObject;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.SubToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * Contributor of the family's "Style" page (AcmeStyleEditor): tool bar buttons for the new-type
 * actions of the page shown, and the page's undo and redo (the design's command stack) as the
 * global Edit handlers.
 */
public class StyleEditorActionBarContributor extends EditorActionBarContributor {

    /** Ids of the style editor's actions on the tool bar. */
    private static final String[] TOOLBAR_IDS = { "New Component Type", "New Connector Type",
            "New Port Type", "New Role Type", "$NewPropType$" };
    /**
     * Labels match TOOLBAR_IDS index for index, so both arrays must keep the same length and
     * order.
     */
    private static final String[] TOOLBAR_LABELS = { "New Component Type", "New Connector Type",
            "New Port Type", "New Role Type", "New Property Type" };

    /**
     * One button per id, in the order of TOOLBAR_IDS.
     */
    private PageRetargetAction[] _toolbarActions = new PageRetargetAction[TOOLBAR_IDS.length];
    private AcmeStyleEditor _editor = null;
    private CommandStack _commandStack = null;
    /**
     * listenTo registers this listener on one command stack at a time.
     */
    private CommandStackListener _stackListener = new CommandStackListener() {
        public void commandStackChanged(EventObject event) {
            updateStackActions();
        }
    };

    public StyleEditorActionBarContributor() {
        for (int i = 0; i < TOOLBAR_IDS.length; i++) {
            // A retarget action stays disabled until setPageAction gives it a handler.
            _toolbarActions[i] = new PageRetargetAction(TOOLBAR_IDS[i], TOOLBAR_LABELS[i]);
        }
    }

    /**
     * The buttons go only on the sub tool bar that the multi-page contributor shows while the
     * style page is active. The call that init makes with the editor's own tool bar (itself a
     * SubToolBarManager) is skipped, so the buttons do not stay on the other pages.
     */
    public void contributeToToolBar(IToolBarManager toolBarManager) {
        // getActionBars is already set when init makes this call, because init stores the bars
        // before it contributes.
        if (toolBarManager == getActionBars().getToolBarManager()) {
            return;
        }
        // Separates these buttons from whatever the sub tool bar already holds.
        toolBarManager.add(new Separator());
        for (int i = 0; i < _toolbarActions.length; i++) {
            toolBarManager.add(_toolbarActions[i]);
        }
    }

    /**
     * Points the buttons and the Edit handlers at the actions of the style page shown. A
     * read-only page has no actions, so its buttons, undo and redo are disabled. The style lists
     * delete types with the Delete key themselves, so Edit > Delete gets no handler here and the
     * previous page's handler cannot act on a selection that is not shown. Any other page
     * (null included) leaves the buttons without a target, so they are disabled wherever the
     * workbench shows them again.
     */
    public void setActiveEditor(IEditorPart targetEditor) {
        // Any editor that is not a style page counts as no editor.
        _editor = (targetEditor instanceof AcmeStyleEditor) ? (AcmeStyleEditor)targetEditor : null;
        for (int i = 0; i < TOOLBAR_IDS.length; i++) {
            _toolbarActions[i].setPageAction(_editor == null ? null : _editor.getAction(TOOLBAR_IDS[i]));
        }
        // On other pages, undo, redo and the stack listener keep their previous targets.
        if (_editor == null) {
            return;
        }
        IActionBars bars = getActionBars();
        bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), _editor.getAction("undo"));
        bars.setGlobalActionHandler(ActionFactory.REDO.getId(), _editor.getAction("redo"));
        bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), null);
        // A null adapter detaches the listener from the previous stack.
        listenTo((CommandStack)_editor.getAdapter(CommandStack.class));
        updateStackActions();
        // The new global handlers reach the Edit menu only after this update.
        bars.updateActionBars();
    }

    /**
     * Follows the command stack of the page shown, so undo and redo are enabled and labelled
     * after every command.
     */
    private void listenTo(CommandStack stack) {
        // Returning early for the same stack keeps the listener from being registered twice.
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
        if (_editor == null) {
            return;
        }
        IAction undo = _editor.getAction("undo");
        IAction redo = _editor.getAction("redo");
        // Only UpdateAction instances can be refreshed. Any other action keeps its state.
        if (undo instanceof UpdateAction) {
            ((UpdateAction)undo).update();
        }
        if (redo instanceof UpdateAction) {
            ((UpdateAction)redo).update();
        }
    }

    /**
     * A tool bar button that runs the action of the style page shown, and is enabled with it.
     */
    private static class PageRetargetAction extends RetargetAction {
        PageRetargetAction(String id, String label) {
            super(id, label);
        }

        void setPageAction(IAction action) {
            setActionHandler(action);
        }
    }

    public void dispose() {
        // Removes the listener from the last stack followed.
        listenTo(null);
        for (int i = 0; i < _toolbarActions.length; i++) {
            _toolbarActions[i].dispose();
        }
        _editor = null;
        super.dispose();
    }
}
