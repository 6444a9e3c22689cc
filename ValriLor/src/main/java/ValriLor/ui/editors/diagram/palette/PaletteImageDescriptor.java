package ValriLor.ui.editors.diagram.palette;

import ValriLor.util.ImageManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Wraps one existing Image. Every createImage variant returns that same instance instead of a new
 * one, so the image belongs to the descriptor and is released through dispose or setImage, not by
 * callers.
 */
public class PaletteImageDescriptor extends ImageDescriptor {

	protected Image _image;
	
	protected String _key;

	public static Map existingDescriptors = new HashMap();
	
	/**
	 * Creates a new PaletteImageDescriptor, given a Image. The later won't be manipulated or in any way taken out of the old Palette Image Descriptors
	 * @param image An image to be used in the Palette
	 * @return A PaletteImageDescriptor built on the Image provided
	 */
	public static PaletteImageDescriptor createDescriptor( String key, Image image ) {
		PaletteImageDescriptor ret = new PaletteImageDescriptor(image);
		// The key is used only to label disposal reports to ImageManager.
		ret._key = key;
		return ret;
	}

	/**
	 * Creates a PaletteImageDescriptor. Use this when building one from scratch. Check first whether it is not possible to use an already existing one
	 * @param image The Image that will be used by this Palette Image Descriptor
	 */
	
	public PaletteImageDescriptor( Image image ) {
		_image = image;
	}
	
	public ImageData getImageData() {
		return _image.getImageData();
	}

	public Image createImage() {
		return getImage();
	}

	public Image createImage(boolean returnMissingImageOnError, Device device) {
		return getImage();
	}

	public Image createImage(boolean ignoreMissingImage) {
		return getImage();
	}

	public Image createImage(Device device) {
		return getImage();
	}

 	public void dispose() {
 		if (_image != null) {
 			ImageManager.imageDisposed("PaletteImageDescriptor.dispose." + _key, _image);
 			_image.dispose();
 		}
	}

 	/**
 	 * This requires an image to be set. It fails if the descriptor was built with null.
 	 */
 	public boolean isDisposed() {
 		return _image.isDisposed();
 	}
 	
	public Image getImage() {
		return _image;
	}

	/**
	 * The previous image is disposed, so passing the current image again disposes it before it is
	 * stored.
	 */
	public void setImage( Image image ) {
		if (_image != null) {
			ImageManager.imageDisposed("PaletteImageDescriptor.dispose." + _key, _image);
			_image.dispose();
		}
		_image = image;
	}
	
	public boolean equals( Object other ) {
		// Two descriptors are equal only when both wrap equal images. A null image is never equal
		// to anything.
		if (other instanceof PaletteImageDescriptor && _image != null && _image.equals(((PaletteImageDescriptor)other)._image))
			return true;
		return false;
	}
}
