/*
 * Adds or removes families of the design it was given, depending on its request type: "$AddFam$"
 * adds, and any other type removes. The owning contributor must call setAcmeDesign first, since
 * run does nothing while the design is null. Adding goes through a NewFamilyDialog and a single
 * FamilyCommand checked against the design. Removing builds one FamilyCommand per family picked in
 * a RemoveElementDialog and runs them together on the design's command stack.
 */
package ValriLor.core.actions;

import ValriLor.ValriLorPlugin;
import ValriLor.model.FamilyCommand;
import ValriLor.model.ModelCompoundCommand;
import ValriLor.ui.views.parts.NewFamilyDialog;
import ValriLor.ui.views.parts.RemoveElementDialog;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Debug;
import ValriLor.util.Helper;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeFamily;

import java.util.List;

import org.eclipse.gef.Request;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class FamilyAction extends Action
        implements IWorkbenchWindowActionDelegate {
    AcmeDesign _design;
    AcmeFamily _family;
    IWorkbenchWindow _window;

    private Request _request;

    /**
     * The type string becomes both the action id and the request type that run reads; a type other
     * than the two known ones gets no text.
     */
    public FamilyAction(String type) {
        _request = new Request(type);
        if (type.equals("$AddFam$"))
            setText("Add Family...");
        else if (type.equals("$DelFam$"))
            setText("Remove Families...");

        setId(type);
    }

    /**
     * The contributor replaces this whenever the active editor changes or one of its menus opens;
     * null makes run return at once.
     */
    public void setAcmeDesign(AcmeDesign design) {
        _design = design;
    }

    public void dispose() {}

    /**
     * Initializes this action window.
     * 
     * @param window The workbench window hosting the action
     */
    public void init(IWorkbenchWindow window) {
        _window = window;
    }

    /**
     * The delegate entry point does nothing; the menu work is all in run().
     */
    public void run(IAction action) {
    }

    public void selectionChanged(IAction action, ISelection selection) {
        Debug.diagnoseln("FamilyAction::selectionChanged");
    }

    public void run() {
        if (_design == null) return;
        if (_request.getType().equals("$AddFam$")) {
            // Every family that Helper finds for the design is handed to the dialog.
            List fams = Helper.getAllFamilies(_design);
            NewFamilyDialog dialog;
            try {
                dialog = new NewFamilyDialog(ValriLorPlugin.getDefault().getWorkbench()
                        .getActiveWorkbenchWindow().getShell(), fams);
            } catch (ClassNotFoundException e) {
                // Declared by NewFamilyDialog, which already turns a missing class into an Error.
                throw new NoClassDefFoundError(e.getMessage());
            }
            if (dialog.open() == Dialog.OK) {
                FamilyCommand command = null;
                // Without an importation, the dialog's new type is the family to add and is kept
                // in _family; otherwise the importation is passed in its place and _family keeps
                // its previous value.
                if (dialog.getImportation() == null) {
                    _family = (AcmeFamily) dialog.getNewType();
                    command = new FamilyCommand((String) _request.getType(), _family, _design, null);
                } else {
                    command = new FamilyCommand((String) _request.getType(), dialog.getImportation(), _design, null);
                }
                // Put on the design's command stack so the change can be undone; a refused one
                // (a taken name) is shown and changes nothing.
                try {
                    command.executeChecked(_design);
                } catch (Exception e) {
                    MessageDialog.openError(ValriLorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
                            "Add Family", e.getMessage());
                }
            }
        } else {
            // Any type other than "$AddFam$" lands here and removes families.
            AcmeEnumeration families = _design.getFamilies();
            RemoveElementDialog dialog = new RemoveElementDialog(ValriLorPlugin.getDefault()
                    .getWorkbench().getActiveWorkbenchWindow().getShell()
                    , families);
            if (dialog.open() == Dialog.OK) {
                AcmeElement[] selections = dialog.getSelections();
                // When nothing is chosen no command is built, so the stack gets no empty entry.
                if (selections.length == 0) return;
                // All chosen families go into one compound command, so the stack receives them as
                // a single entry.
                ModelCompoundCommand command = new ModelCompoundCommand("Remove families");
                for (int i = 0; i < selections.length; i++) {
                    FamilyCommand c = new FamilyCommand((String) _request.getType(),
                            (AcmeFamily) selections[i], _design, null);
                    command.add(c);
                }
                ValriLorChangeManager.globalChangeManager.getCommandStack(_design).execute(command);
            }
        }
    }
}
