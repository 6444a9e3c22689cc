package ValriLor.core.actions;

import ValriLor.ValriLorPlugin;
import ValriLor.ui.views.TypeHierarchyView;

import peltaZa.elements.AcmeElement;

import org.eclipse.jface.action.Action;

/**
 * Shows the type hierarchy of an element (or type) in the Type Hierarchy view of the ValriLor
 * perspective. The element is set before each run.
 */
public class OpenTypeHierarchyAction extends Action {

    /**
     * Action ID
     */
    public final static String ID = "$OITH$";

    private AcmeElement _element;

    public OpenTypeHierarchyAction() {
        super("Open Type Hierarchy");
        setId(ID);
        setToolTipText("Show the element in the type hierarchy");
        // Disabled until setElement gives it a non-null element.
        setEnabled(false);
    }

    /**
     * Sets the element to show; null leaves the action with nothing to show and disables it.
     */
    public void setElement(AcmeElement element) {
        _element = element;
        setEnabled(element != null);
    }

    /**
     * Raises the ValriLor perspective in the active window and adds the element to the roots of
     * its Type Hierarchy view.
     */
    public void run() {
        // Also guards a direct call to run while the action is disabled.
        if (_element != null)
            TypeHierarchyView.open(_element, ValriLorPlugin.getActiveWindow());
    }
}
