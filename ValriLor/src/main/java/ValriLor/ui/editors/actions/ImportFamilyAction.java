package ValriLor.ui.editors.actions;

import ValriLor.core.ASContext;
import ValriLor.core.resource.ASPath;
import ValriLor.model.FamilyCommand;
import ValriLor.model.ModelCompoundCommand;
import ValriLor.util.ASEditorInput;
import ValriLor.wizards.AssignFamilyWizardPage;

import peltaZa.elements.AcmeDesign;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IEditorPart;

/**
 * The "Import..." entry at the end of an "Assign Family" menu. A wizard lists the family files
 * of the search paths (AssignFamilyWizardPage); the chosen files are imported into the design of
 * the editor, which makes their families available to it.
 */
public class ImportFamilyAction extends Action {

    private IEditorPart _editor;

    public ImportFamilyAction(IEditorPart editor) {
        super("Import...");
        _editor = editor;
    }

    public void run() {
        AcmeDesign design = getDesign();
        if (design == null)
            return;
        // With no selection provider the wizard page gets an empty selection.
        ISelection selection = (_editor.getSite().getSelectionProvider() == null)
                ? StructuredSelection.EMPTY : _editor.getSite().getSelectionProvider().getSelection();
        WizardDialog dialog = new WizardDialog(_editor.getSite().getShell(), new ImportFamilyWizard(design, selection));
        dialog.open();
    }

    /**
     * The design of the editor's page (diagram and style pages have an ASEditorInput), else the
     * active design.
     */
    private AcmeDesign getDesign() {
        // Editors without an ASEditorInput use the active design, which may not be the one shown
        // in the editor.
        if (_editor.getEditorInput() instanceof ASEditorInput)
            return ((ASEditorInput)_editor.getEditorInput()).getResourceProvider().getAcmeDesign();
        return ASContext.current().getActiveDesign();
    }

    /**
     * One page: the families of the search paths. Finish imports the chosen family files, in one
     * command on the design's command stack.
     */
    private static class ImportFamilyWizard extends Wizard {
        private AcmeDesign _design;
        private AssignFamilyWizardPage _page;

        ImportFamilyWizard(AcmeDesign design, ISelection selection) {
            _design = design;
            _page = new AssignFamilyWizardPage(selection);
            setWindowTitle("Import Family");
        }

        public void addPages() {
            addPage(_page);
        }

        public boolean performFinish() {
            ASPath[] paths = _page._familiesToImport;
            ModelCompoundCommand command = new ModelCompoundCommand("Import families");
            // A null array or null entries are skipped.
            for (int i = 0; paths != null && i < paths.length; i++) {
                // Files the design imports already are left out: importing again would add their
                // family pages a second time.
                if (paths[i] != null && _design.getImportedDesign(paths[i].getPathStr()) == null)
                    command.add(new FamilyCommand(FamilyCommand.ADD_FAMILY, paths[i].getPathStr(), _design, null));
            }
            // If nothing new was chosen, the page shows an error, and returning false keeps the
            // wizard open.
            if (command.isEmpty()) {
                _page.setErrorMessage("Select a family that the design does not import yet.");
                return false;
            }
            command.execute(_design);
            StringBuffer errors = new StringBuffer();
            // Each FamilyCommand is checked only after the whole compound has run. The messages of
            // all failures are shown together in one dialog.
            for (Iterator i = ((List)command.getCommands()).iterator(); i.hasNext(); ) {
                try {
                    ((FamilyCommand)i.next()).checkError();
                } catch (Exception e) {
                    errors.append(e.getMessage()).append('\n');
                }
            }
            if (errors.length() > 0)
                MessageDialog.openError(getShell(), "Import Family", errors.toString());
            // The wizard closes even when some imports failed.
            return true;
        }
    }
}
