/*
 * Re-parses the provider's current text into its design as a workspace operation. It then
 * refreshes the text and error reporting, marks the provider in sync with the text and notifies
 * listeners. It ends at once when there is no document. On a ParseError it puts back the design
 * held before the reload and restores the text, so the earlier model stays in use.
 */
package ValriLor.core.resource.provider;

import peltaZa.armaniParser.ParseError;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.elements.AcmeDesign;

import java.io.ByteArrayInputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * ReloadOperation class - operation for reverse parse actions
 */
final class ReloadOperation extends WorkspaceModifyOperation {

    /**
     * Allocates a new ReloadOperation
     */
    ReloadOperation (ASResourceProvider provider) {
        this.provider = provider;
    }

    /**
     * @see org.eclipse.ui.actions.WorkspaceModifyOperation#execute(org.eclipse.core.runtime.IProgressMonitor)
     */
    public void execute (IProgressMonitor monitor) throws CoreException {

        monitor.beginTask("Reloading Acme Source...", 10);
        monitor.subTask("Preparing...");

        IDocument doc = provider.getTextDocument();
        if (doc == null) {
            monitor.done();
            return;
        }

        AcmeDesign oldDesign = provider.getASDesign().getDesign();
        String text = doc.get();
        // getBytes uses the platform default charset, so the parser reads the text encoded that
        // way.
        ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes());
        try {
            monitor.worked(1);
            try {
                // An AcmeException is swallowed, so the text update, error processing and
                // notification below still run.
                provider.getASDesign().reloadStream(monitor, bais);
            } catch (AcmeException ae) {
            }
            monitor.subTask("Updating text...");
            provider.updateText();
            provider.getASDesign().processErrors();

            monitor.subTask("Finishing up...");
            provider.setSynchedWithText(true);
            provider.fireProviderChanged(ResourceProviderEvent.AS_RESOURCE_CHANGED);
            monitor.worked(1);
        } catch (ParseError err) {
            monitor.subTask("Processing parse error...");
            // The design captured before parsing is put back, so a failed parse leaves the
            // previous model in place.
            provider.getASDesign().setElement(oldDesign);
            provider.setSynchedWithText(true);
            provider.resetTextEditorInput(provider.getTextEditorInput());
            // After the input is reset, the text captured before parsing is written back, so the
            // user's edits survive.
            provider.getTextDocument().set(text);
            provider.setSynchedWithText(true);
            provider.fireProviderChanged(ResourceProviderEvent.AS_RESOURCE_CHANGED);
            monitor.worked(1);
        }
        monitor.done();
    }
	/** provider 
	 */
    final ASResourceProvider provider;
}
