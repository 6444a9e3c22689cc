package ValriLor.core.resource.provider;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;

/**
 * This document listener observes changes to the text content of a file under
 * Acme Studio control.
 */
public class ASDocumentListener implements IDocumentListener {

	/**
	 * The resource provider
	 */
	private final ASResourceProvider _provider;

	/**
	 * Creates a new Acme Studio document listener
	 * 
	 * @param provider A resource provider
	 */
	ASDocumentListener(final ASResourceProvider provider) {
		// The provider is fixed at construction, and every change this listener observes is
		// reported to it.
		_provider = provider;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.IDocumentListener#documentAboutToBeChanged(org.eclipse.jface.text.DocumentEvent)
	 */
	@Override
	public void documentAboutToBeChanged(final DocumentEvent event) {

		// Do nothing

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.IDocumentListener#documentChanged(org.eclipse.jface.text.DocumentEvent)
	 */
	@Override
	public void documentChanged(final DocumentEvent event) {
		// Dirty is set only on the first edit after a clean state. Later edits see it already set
		// and skip the setter, so repeated keystrokes do not call setDirty(true) again.
		if (!_provider.isDirty())
			_provider.setDirty(true);

		// invalidate the region manager and the text synchronization state
		_provider.setRegionManagerValid(false);
		// This runs on every change, even when the provider is already dirty.
		_provider.setSynchedWithText(false);
	}

}
