package ValriLor.core.actions;

import ValriLor.ValriLorPlugin;
import ValriLor.model.ModelCompoundCommand;
import ValriLor.model.SystemCommand;
import ValriLor.ui.views.parts.NewElementDialog;
import ValriLor.ui.views.parts.RemoveElementDialog;
import ValriLor.util.Helper;

import peltaZa.core.container.AcmeVector;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeSystem;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Adds a system to the current design ("$AddSys$") or removes systems from it ("$DelSys$").
 * Both go through the design's command stack, so they can be undone.
 */
public class SystemAction extends Action {
    private AcmeDesign _design;
    private String _type;

    public SystemAction(String type) {
        _type = type;
        // Any other type gets no label, and run treats it as a removal.
        if (type.equals(SystemCommand.ADD_SYSTEM))
            setText("Add System...");
        else if (type.equals(SystemCommand.REMOVE_SYSTEM))
            setText("Remove Systems...");
        setId(type);
    }

    /**
     * The design the action works on; the action does nothing while it is null.
     */
    public void setAcmeDesign(AcmeDesign design) {
        _design = design;
    }

    public void run() {
        // Without a design, no dialog is opened.
        if (_design == null) return;
        Shell shell = ValriLorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
        if (_type.equals(SystemCommand.ADD_SYSTEM)) {
            // The new system may declare any family the design can see, its own or imported.
            AcmeVector families = new AcmeVector();
            for (Iterator i = Helper.getAllFamilies(_design).iterator(); i.hasNext(); )
                families.addItem((AcmeFamily) i.next());
            NewElementDialog dialog = new NewElementDialog(shell, families.enumerate(), AcmeSystem.class);
            // A cancelled dialog, or one that produced no element, adds nothing.
            if (dialog.open() != Dialog.OK || dialog.getNewElement() == null) return;
            SystemCommand command = new SystemCommand(_type, (AcmeSystem) dialog.getNewElement(), _design, null);
            try {
                // A failed check is shown to the user and leaves the design unchanged by this
                // command.
                command.executeChecked(_design);
            } catch (Exception e) {
                MessageDialog.openError(shell, "Add System", e.getMessage());
            }
        } else {
            RemoveElementDialog dialog = new RemoveElementDialog(shell, _design.getSystems());
            if (dialog.open() != Dialog.OK) return;
            AcmeElement[] selections = dialog.getSelections();
            // With nothing selected, no empty command goes onto the undo stack.
            if (selections.length == 0) return;
            // One compound command, so a single undo restores every removed system.
            ModelCompoundCommand command = new ModelCompoundCommand("Remove systems");
            for (int i = 0; i < selections.length; i++)
                command.add(new SystemCommand(_type, (AcmeSystem) selections[i], _design, null));
            command.execute(_design);
        }
    }
}
