package ValriLor.core.actions;

import ValriLor.ui.editors.text.filters.FilterOutVisAction;
import ValriLor.util.ImageManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Contributions of the text page: the text editor's global actions (undo, redo, cut, copy, paste,
 * find, ...) and a toolbar toggle for the active text editor's filter-out-vis action.
 */
public class TextActionBarContributor extends TextEditorActionContributor {

    /**
     * The "$FOUTVIS$" action of the active editor, or null.
     */
    private IAction _editorFilterAction;

    /**
     * Keeps the toolbar toggle in step with the editor's action (it is enabled only while the
     * text is in sync with the model).
     */
    private IPropertyChangeListener _filterListener = new IPropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            // Other property changes, such as text or tooltip, leave the toggle alone.
            if (IAction.ENABLED.equals(event.getProperty()) || IAction.CHECKED.equals(event.getProperty()))
                updateFilterAction();
        }
    };

    /**
     * The toolbar toggle; it hands its state to the active editor's action and runs it.
     */
    private IAction _filterAction = new Action("Filter out visualizations", IAction.AS_CHECK_BOX) {
        public void run() {
            if (_editorFilterAction != null) {
                // A check box action has already flipped its own state when run is called, so that
                // state is copied to the editor's action before it runs.
                _editorFilterAction.setChecked(isChecked());
                _editorFilterAction.run();
            }
        }
    };

    public TextActionBarContributor() {
        super();
        _filterAction.setId(FilterOutVisAction.ID);
        _filterAction.setToolTipText("Hide the visualization properties in the text");
        _filterAction.setImageDescriptor(ImageManager.getImageDescriptor("ID_NO_VIS"));
        // Disabled until an editor that has the filter action becomes active.
        _filterAction.setEnabled(false);
    }

    /**
     * The bars' own toolbar (handed over by init) belongs to the multi-page contributor, which
     * gives this contributor a sub toolbar of its own that is shown only on the text page; the
     * toggle goes there.
     */
    public void contributeToToolBar(IToolBarManager toolBarManager) {
        // The standard text actions are contributed first, so the toggle comes after them.
        super.contributeToToolBar(toolBarManager);
        // getActionBars is null before init. In that case the toggle is added to whatever manager
        // is passed in.
        if (getActionBars() != null && toolBarManager == getActionBars().getToolBarManager())
            return;
        toolBarManager.add(_filterAction);
    }

    public void setActiveEditor(IEditorPart part) {
        super.setActiveEditor(part);
        // The listener leaves the previous editor's action, so that action can no longer change
        // the toggle.
        if (_editorFilterAction != null)
            _editorFilterAction.removePropertyChangeListener(_filterListener);
        _editorFilterAction = null;
        if (part instanceof ITextEditor)
            _editorFilterAction = getAction((ITextEditor) part, FilterOutVisAction.ID);
        if (_editorFilterAction != null)
            _editorFilterAction.addPropertyChangeListener(_filterListener);
        // Always refreshed, so the toggle is disabled and unchecked when there is no target
        // action.
        updateFilterAction();
    }

    public void dispose() {
        if (_editorFilterAction != null)
            _editorFilterAction.removePropertyChangeListener(_filterListener);
        // Dropping the reference keeps a disposed contributor from forwarding to the action.
        _editorFilterAction = null;
        super.dispose();
    }

    private void updateFilterAction() {
        _filterAction.setEnabled(_editorFilterAction != null && _editorFilterAction.isEnabled());
        _filterAction.setChecked(_editorFilterAction != null && _editorFilterAction.isChecked());
    }
}
