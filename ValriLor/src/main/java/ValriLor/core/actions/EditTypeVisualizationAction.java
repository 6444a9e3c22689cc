/*
 * Edits the visualization shown for one selected component, connector, port or role in the
 * diagram. It works either as a toolbar button built with an editor or as a workbench window
 * delegate. The selected edit part is kept in _currentSelection: selectionChanged sets it on the
 * delegate path, and calculateEnabled sets it when a workbench part is attached. Both run methods
 * build a fresh EditTypeVisCommand, which reads that field, and execute it at once rather than
 * putting it on a command stack. The command maps the edit part to its figure with getView, then
 * either hands the element's declared type to the family style editor or opens a dialog on the
 * figure's own visualization.
 */
package ValriLor.core.actions;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASContext;
import ValriLor.ui.editors.diagram.figures.ComponentView;
import ValriLor.ui.editors.diagram.figures.ConnectorView;
import ValriLor.ui.editors.diagram.figures.ElementView;
import ValriLor.ui.editors.diagram.figures.PortView;
import ValriLor.ui.editors.diagram.figures.RoleView;
import ValriLor.ui.editors.diagram.parts.ComponentEditPart;
import ValriLor.ui.editors.diagram.parts.ConnectorEditPart;
import ValriLor.ui.editors.diagram.parts.PortEditPart;
import ValriLor.ui.editors.diagram.parts.RoleEditPart;
import ValriLor.ui.editors.diagram.styles.EditVisualizationDialog;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.ui.editors.style.parts.ElementTypeList;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class EditTypeVisualizationAction extends SelectionAction implements
                IWorkbenchWindowActionDelegate {

    /**
     * The one selected edit part the command acts on; selectionChanged resets it to null unless
     * the selection is exactly one EditPart.
     */
    private EditPart _currentSelection;
    private IWorkbenchWindow _window;

    private Request _request = new Request(ID_REQUEST); //$NON-NLS-1$
    public static final String ID = "edvisln"; // Toolbar button id //$NON-NLS-1$
    public static final String ID_REQUEST = "edvisln"; // Command label //$NON-NLS-1$
    /**
     * Reads editAction._currentSelection when executed, so a selection must be recorded before
     * execute runs; a selection that getView cannot map leaves the command doing nothing.
     */
    public static class EditTypeVisCommand extends Command {
        
        /**
         * Set to a copy of the visualization just before the dialog's result is applied; it stays
         * null on the type path and when the dialog is cancelled.
         */
        private ElementVisualization _oldVis;
        
        final EditTypeVisualizationAction editAction;
        public EditTypeVisCommand(EditTypeVisualizationAction action) {
            super("edvisln"); //$NON-NLS-1$
            editAction = action;
            _oldVis = null;
        }
        public void execute() {
            Shell shell = ValriLorPlugin.getDefault().getWorkbench()
            .getActiveWorkbenchWindow().getShell();
            ElementVisualization vis = null;
            AcmeElementType type = null;

            // Null when the selection is not one of the four diagram edit parts, which skips every
            // step below.
            ElementView view = editAction.getView(editAction._currentSelection);

            if(view != null) {
                // Only the item that getNextItem returns is used, so an element with several
                // declared types edits the style of just that one; with none, type stays null and
                // the element's own visualization is edited instead.
                if (view.getModel().getDeclaredTypes().getSize() > 0) {
                    type = (AcmeElementType)
                        view.getModel().getDeclaredTypes().getNextItem();
                }
                vis = view.getVisualization();
            }

            // With no view or no visualization nothing happens and no dialog opens.
            if(vis != null) {
                if (type != null) {
                    // With a type, the Family page's path: the edited visualization becomes the
                    // type's entry in its family's style and the design is dirty; otherwise the
                    // dialog edits the element's own visualization.
                    ElementTypeList.modifyStyle(type, (AcmeFamily) ((AcmeElement) type).getParent(),
                            ASContext.current().getActiveEditor().getResourceProvider());
                    return;
                }
                // The dialog is given the live visualization, and only OK applies anything.
                EditVisualizationDialog dialog = new EditVisualizationDialog(shell, vis);
                if (dialog.open() == Dialog.OK) {
                    // The copy is taken before copyInto runs with the dialog's visualization, and
                    // the root edit part is then refreshed so the diagram redraws with the new
                    // values.
                    _oldVis = vis.copy();
                    vis.copyInto(dialog.getVisualization());
                    editAction._currentSelection.getRoot().refresh();
                }
            }

        }
    }
    /**
     * Toolbar form: tied to the given editor, whose selection drives calculateEnabled.
     */
    public EditTypeVisualizationAction(IEditorPart editor) {
        super(editor);
        setText("Edit Visualization for Type");
        setId(ID);
        setToolTipText("Edits the visualization for the type of the selected element");
        ImageDescriptor desc = ImageDescriptor.createFromFile(ValriLorPlugin.class,
                "icons/edit_type_vis.gif"); //$NON-NLS-1$
        setImageDescriptor(desc);
    }

    /**
     * Delegate form: there is no workbench part, so calculateEnabled falls back to the selection
     * recorded by selectionChanged.
     */
    public EditTypeVisualizationAction() {
        super(null);
        setText("Edit Visualization for Type");
        setId(ID);
        setToolTipText("Edits the visualization for the type of the selected element");
        ImageDescriptor desc = ImageDescriptor.createFromFile(ValriLorPlugin.class,
                "icons/edit_type_vis.gif"); //$NON-NLS-1$
        setImageDescriptor(desc);
    }

    public void dispose() {}

    public void init(IWorkbenchWindow window) {
        _window = window;
    }

    public void run(IAction action) {
        (new EditTypeVisCommand(this)).execute(); 
    }

    /**
     * Records the selection only when it holds exactly one element and that element is an
     * EditPart; any other selection clears it.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        _currentSelection = null;
        if (selection instanceof StructuredSelection) {
            StructuredSelection sel = (StructuredSelection) selection;
            if (sel.size() == 1) {
                Object o = sel.getFirstElement();
                if (o instanceof EditPart) {
                    _currentSelection = (EditPart)sel.getFirstElement();
                }
            }
        }
    }

    /**
     * With a workbench part, this check also overwrites _currentSelection, so the command later
     * acts on the part checked here.
     */
    protected boolean calculateEnabled() {
        if (getWorkbenchPart() != null) {
            getWorkbenchPart();
            if (getSelectedObjects().size() != 1)
                return false;
    
            List parts = getSelectedObjects();
            Object o = parts.get(0);
            if (!(o instanceof EditPart))
                return false;
    
            _currentSelection = (EditPart)o;
        }
        // A null part, or a part of none of the four kinds, disables the action before getView is
        // reached, so getView below always gets one of those kinds.
        boolean result = _currentSelection != null &&
                                _currentSelection instanceof ComponentEditPart ||
                                _currentSelection instanceof ConnectorEditPart ||
                                _currentSelection instanceof PortEditPart ||
                                _currentSelection instanceof RoleEditPart;
        // disable this action if the current visualization is no visualization
        // since there is no type then
        if (!result) {
            return false;
        }
        ElementVisualization vis = 
            getView(_currentSelection).getVisualization();
        // The comparison is by reference: only the shared default objects from VisualStyleRegistry
        // disable the action, not a visualization that is merely equal to one of them.
        if (vis == VisualStyleRegistry.DEFAULT_COMPONENT_VISUALIZATION
                || vis == VisualStyleRegistry.DEFAULT_CONNECTOR_VISUALIZATION
                || vis == VisualStyleRegistry.DEFAULT_PORT_VISUALIZATION
                || vis == VisualStyleRegistry.DEFAULT_ROLE_VISUALIZATION) {
            return false;
        }
        return true;
    }

    /**
     * Same as run(IAction): the command runs directly, so the edit is not placed on a command
     * stack.
     */
    public void run() {
        (new EditTypeVisCommand(this)).execute(); 
    }
    
    /**
     * Returns the figure of a component, connector, role or port edit part, cast to its view type,
     * or null for any other part, including null.
     */
    public static ElementView getView(EditPart part) {
        if(part instanceof ComponentEditPart)
            return (ComponentView)((ComponentEditPart)part).getFigure();
        if(part instanceof ConnectorEditPart)
            return (ConnectorView)((ConnectorEditPart)part).getFigure();
        if(part instanceof RoleEditPart)
            return (RoleView)((RoleEditPart)part).getFigure();
        if(part instanceof PortEditPart)
            return (PortView)((PortEditPart)part).getFigure();
        return null;
    }
}
