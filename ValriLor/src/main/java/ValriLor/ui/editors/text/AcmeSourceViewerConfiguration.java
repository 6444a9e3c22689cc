/*
 * Builds the viewer setup for Acme text by pairing each content type with its own
 * damager/repairer, so AcmePartitionScanner's comment partitions and the default partition are
 * coloured by different scanners. Both scanners take their colours from the shared
 * AcmeEditorEnvironment colour provider.
 */
package ValriLor.ui.editors.text;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * Configures the Acme text viewers: colouring of the default and the multi-line comment
 * partitions, and the hover over error markers.
 */
public class AcmeSourceViewerConfiguration extends SourceViewerConfiguration {

    public AcmeSourceViewerConfiguration() {
        super();
    }

    public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
        return new AcmeAnnotationHover();
    }

    /**
     * These are the partition types the reconciler below registers for; the comment type's string
     * must match AcmePartitionScanner.MULTILINE_COMMENT.
     */
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
        return new String[] { IDocument.DEFAULT_CONTENT_TYPE, AcmePartitionScanner.MULTILINE_COMMENT };
    }

    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        PresentationReconciler reconciler = new PresentationReconciler();
        // The reconciler reads the same partitioning the viewer is configured with, so its content
        // types line up with the document's partitions.
        reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));

        // Default text goes through the shared code scanner.
        DefaultDamagerRepairer dr = new DefaultDamagerRepairer(AcmeEditorEnvironment.getAcmeCodeScanner());
        reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

        // A comment partition is coloured whole in the comment colour.
        RuleBasedScanner commentScanner = new RuleBasedScanner();
        // No rules are set, so each character falls through to this default token.
        commentScanner.setDefaultReturnToken(new Token(new TextAttribute(AcmeEditorEnvironment
                .getAcmeColorProvider().getColor(AcmeColorProvider.MULTI_LINE_COMMENT))));
        // A second damager/repairer is needed because each one wraps a single scanner.
        dr = new DefaultDamagerRepairer(commentScanner);
        reconciler.setDamager(dr, AcmePartitionScanner.MULTILINE_COMMENT);
        reconciler.setRepairer(dr, AcmePartitionScanner.MULTILINE_COMMENT);

        return reconciler;
    }
}
