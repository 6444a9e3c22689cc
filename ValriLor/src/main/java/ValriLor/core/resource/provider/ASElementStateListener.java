package ValriLor.core.resource.provider;

import org.eclipse.ui.texteditor.IElementStateListener;

/**
 * Follows the state of the provider's text document (dirty, replaced from the file, moved,
 * deleted) into the provider. Changes to other documents are ignored.
 */
public class ASElementStateListener implements IElementStateListener {

	/**
	 * The resource provider
	 */
	private final ASResourceProvider _provider;

	/**
	 * The provider creates a new listener on every connectInternal and removes the old one in
	 * disconnectInternal.
	 */
	ASElementStateListener(final ASResourceProvider provider) {
		_provider = provider;
	}

	/**
	 * A saved or reverted text clears the provider's dirty flag; an edited text sets it.
	 */
	public void elementDirtyStateChanged(Object element, boolean isDirty) {
		if (isProviderText(element))
			_provider.setDirty(isDirty);
	}

	/**
	 * The regions recorded for the old text no longer match once it is replaced.
	 */
	public void elementContentAboutToBeReplaced(Object element) {
		if (isProviderText(element))
			_provider.setRegionManagerValid(false);
	}

	/**
	 * The text was read again from the file, so the model no longer matches it.
	 */
	public void elementContentReplaced(Object element) {
		if (isProviderText(element))
			_provider.setSynchedWithText(false);
	}

	/**
	 * A deleted file leaves no text the recorded regions could point into. The provider's own
	 * resource listener drops the file itself.
	 */
	public void elementDeleted(Object element) {
		if (isProviderText(element))
			_provider.setRegionManagerValid(false);
	}

	/**
	 * The regions were recorded for the text of the old file; the provider's own resource
	 * listener follows the file to its new place.
	 */
	public void elementMoved(Object originalElement, Object movedElement) {
		if (isProviderText(originalElement))
			_provider.setRegionManagerValid(false);
	}

	/**
	 * Only the provider's own text input counts. getTextEditorInput returns null while the
	 * provider is disconnected, so every event is ignored then. The null check keeps equals from
	 * being called on a null element.
	 */
	private boolean isProviderText(Object element) {
		return element != null && element.equals(_provider.getTextEditorInput());
	}
}
