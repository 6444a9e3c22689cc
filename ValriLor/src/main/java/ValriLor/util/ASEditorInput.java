package ValriLor.util;

import ValriLor.core.resource.provider.ASResourceProvider;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeSystem;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The input of an editor page that shows one element of a design: a system (diagram page) or a
 * family (style page). It names the resource provider that holds the design, so every page of a
 * design works on the same model.
 */
public class ASEditorInput implements IEditorInput {

	private ASResourceProvider _provider;
	private AcmeElement _element;

	public ASEditorInput(ASResourceProvider provider, AcmeSystem system) {
		_provider = provider;
		_element = system;
	}

	public ASEditorInput(ASResourceProvider provider, AcmeFamily family) {
		_provider = provider;
		_element = family;
	}

	public ASResourceProvider getResourceProvider() {
		return _provider;
	}

	/** @return the system or family shown */
	public AcmeElement getElement() {
		return _element;
	}

	/**
	 * The input exists while its provider holds a design.
	 */
	public boolean exists() {
		return _provider != null && _provider.isConnected() && _element != null;
	}

	public ImageDescriptor getImageDescriptor() {
		// Anything that is not a family, including a null element, shows the system icon.
		return ImageManager.getSmallImageDescriptor(_element instanceof AcmeFamily ? "ID_FAMILY" : "ID_SYSTEM");
	}

	public String getName() {
		String name = _element == null ? null : _element.getName();
		// The name is never null; a missing element or name gives an empty string.
		return name == null ? "" : name;
	}

	/**
	 * The input is rebuilt from the design file when its editor is opened, so it is not
	 * persisted.
	 */
	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		StringBuffer tip = new StringBuffer(_element instanceof AcmeFamily ? "Family " : "System ");
		tip.append(getName());
		IFile file = _provider == null ? null : _provider.getFile();
		if (file != null)
			tip.append(" in ").append(file.getFullPath().toString());
		return tip.toString();
	}

	public Object getAdapter(Class adapter) {
		if (adapter == ASResourceProvider.class)
			return _provider;
		// A request for the element's class or any of its supertypes returns the element. With no
		// element, isInstance is false and the request falls through.
		if (adapter.isInstance(_element))
			return _element;
		if (adapter == IFile.class && _provider != null)
			return _provider.getFile();
		// Any other type is left to the platform's registered adapter factories.
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public boolean equals(Object o) {
		if (!(o instanceof ASEditorInput))
			return false;
		ASEditorInput other = (ASEditorInput) o;
		// Provider and element are compared by identity, so two inputs built for the same element
		// objects are equal.
		return other._provider == _provider && other._element == _element;
	}

	public int hashCode() {
		// Identity hashes agree with the identity test in equals. For example, hashes 7 and 2 give
		// 7 * 31 + 2 = 219.
		return System.identityHashCode(_provider) * 31 + System.identityHashCode(_element);
	}
}
