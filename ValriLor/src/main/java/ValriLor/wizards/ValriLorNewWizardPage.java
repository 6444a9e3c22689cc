package ValriLor.wizards;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;

/**
 * Base of the plug-in's wizard pages. A page is made for the workbench selection the wizard was
 * started on, and supplies its own description text through {@link #updateDescription()}.
 */
public abstract class ValriLorNewWizardPage extends WizardPage {

    /**
     * @param selection the workbench selection the wizard was started on; subclasses that need
     *        it keep it themselves
     */
    protected ValriLorNewWizardPage(ISelection selection) {
        // Every subclass page gets this same page name, so a wizard cannot tell two such pages
        // apart by name; the title is fixed too.
        super("ValriLorNewWizardPage");
        setTitle("ValriLor");
    }

    /**
     * Computes the description of the page; subclasses call it from their constructor before
     * showing it with setDescription.
     */
    protected abstract void updateDescription();
}
