package ValriLor.ui.editors.actions;

import ValriLor.model.TypeCommand;
import ValriLor.ui.editors.AcmeStyleEditor;
import ValriLor.ui.views.parts.NewTypeDialog;

import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRoleType;
import peltaZa.core.container.AcmeEnumeration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates a new component, connector, port or role type in a family of the style page. The
 * label names the kind ("New Component Type", "New Connector Type", "New Port Type" or
 * "New Role Type") and is also the action's id. The type is added through the design's command
 * stack, so it can be undone.
 */
public class NewElementTypeAction extends Action {

    private AcmeStyleEditor _editor;
    private AcmeFamily _family;
    private Class _category;

    public NewElementTypeAction(AcmeStyleEditor editor, String label, AcmeFamily family) {
        // Only the menu text gets the "..."; the id stays the bare label, which categoryFor also
        // has to match exactly.
        super(label + "...");
        setId(label);
        _editor = editor;
        _family = family;
        // The kind is resolved while the action is built, so an unknown label throws
        // IllegalArgumentException here rather than when the action runs.
        _category = categoryFor(label);
        // The style editor creates its actions once before it has a family; those stay disabled.
        setEnabled(family != null);
    }

    /**
     * The element type class the label asks for.
     */
    private static Class categoryFor(String label) {
        if (label.equals("New Component Type"))
            return AcmeComponentType.class;
        if (label.equals("New Connector Type"))
            return AcmeConnectorType.class;
        if (label.equals("New Port Type"))
            return AcmePortType.class;
        if (label.equals("New Role Type"))
            return AcmeRoleType.class;
        throw new IllegalArgumentException("No element type for action " + label);
    }

    /**
     * Asks for the name and supertypes of the new type, then adds it to the family.
     */
    public void run() {
        // An action built without a family stays disabled, and this guard also makes run do
        // nothing for it.
        if (_family == null)
            return;
        Shell shell = _editor.getSite().getShell();
        NewTypeDialog dialog = new NewTypeDialog(shell, supertypeCandidates(), _category);
        // Cancel, or OK without a type, adds nothing to the family.
        if (dialog.open() != Window.OK || dialog.getNewType() == null)
            return;
        TypeCommand command = new TypeCommand(TypeCommand.ADD_TYPE, dialog.getNewType(), _family, _editor);
        // A failing command shows its exception message in an error dialog instead of propagating.
        try {
            command.executeChecked(_editor.getResourceProvider().getAcmeDesign());
        } catch (Exception e) {
            MessageDialog.openError(shell, "Error", e.getMessage());
        }
    }

    /**
     * The types of the same kind that the family can see: its own, its super families' and the
     * design's.
     */
    private List supertypeCandidates() {
        List types = new ArrayList();
        AcmeEnumeration available = _family.getAvailableTypes();
        while (available.moreItems()) {
            Object type = available.getNextItem();
            // isInstance keeps only candidates of the same kind as the new type, including
            // subclasses of that kind. For example, a connector type is never offered as a
            // supertype for a new component type.
            if (_category.isInstance(type))
                types.add(type);
        }
        return types;
    }
}
