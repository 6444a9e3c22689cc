package ValriLor.ui.views.providers;

import ValriLor.util.ImageManager;

import peltaZa.AcmeType;
import peltaZa.designRules.DesignAnalysis;
import peltaZa.elements.AcmeElement;
import peltaZa.properties.AcmeProperty;
import peltaZa.representations.AcmeRepresentation;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * The label provider for any of the types of model views.
 * 
 */

public class AcmeViewLabelProvider extends LabelProvider
{
	/**
	 * Overridable method to provide text for the object to be displayed in
	 * the view. Returns an empty string for unknown objects.
	 */
	public String getText(Object obj) {
		// Unknown objects, including null, get an empty label instead of null.
		String label = "";
		// Elements are tested first, so an object that is also one of the later kinds gets its
		// element name.
		if (obj instanceof AcmeElement) {
			label = ((AcmeElement)obj).getName();
		} else if (obj instanceof AcmeType) {
			label = ((AcmeType)obj).getTypeName();
		} else if (obj instanceof AcmeProperty) {
			label = ((AcmeProperty)obj).getName();
		} else if (obj instanceof AcmeRepresentation) {
			label = ((AcmeRepresentation)obj).getName();
		} else if (obj instanceof DesignAnalysis) {
			label = ((DesignAnalysis)obj).getName();
		}
		return label;
	}
	
	/**
	 * Overridable method to provide images for the object to be displayed in
	 * the view. Uses an Image Manager to provide small images.
	 */
	public Image getImage(Object obj) {
		// The choice of image is left entirely to ImageManager, and its result is returned
		// unchanged.
		Image img = ImageManager.getSmallImageByType(obj);
		return img;
	}
}
