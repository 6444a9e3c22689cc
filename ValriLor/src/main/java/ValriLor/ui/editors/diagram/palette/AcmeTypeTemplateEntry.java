package ValriLor.ui.editors.diagram.palette;

import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.ui.editors.diagram.templates.SystemTemplateFactory;
import ValriLor.util.Debug;
import ValriLor.util.ImageManager;
import ValriLor.util.Utils;

import peltaZa.elements.AcmeElementType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Palette entry for one element type. Its icon is a label-free preview of the type's
 * visualization, fitted to 20x12. The icon is rebuilt or removed when that visualization changes
 * or resets.
 */
public class AcmeTypeTemplateEntry extends CombinedTemplateCreationEntry
		implements PropertyChangeListener {

	public static final String PROP_TEMPL_CHANGE = "$TemplChange$";
	
	ElementVisualization _vis;
	ElementVisualization _visWithoutLabel;
	AcmeElementType _type;
	PaletteImageDescriptor _image;
	PropertyChangeSupport _listeners = new PropertyChangeSupport(this);
	
	public AcmeTypeTemplateEntry(AcmeElementType e, String name) {
		super(name, // label
				"", // short description
				e, // template (the actual type)
				new SystemTemplateFactory(e), // template factory
				null,
				null);

		// This is false only when e is null. Then no icon or listener is set up, and _type and
		// _vis stay null.
		if (e instanceof AcmeElementType) {
			_type = (AcmeElementType)e;
			
			ImageDescriptor image = setVisualization(e, false);
			setSmallIcon(image);
			setLargeIcon(image);
			
			// The listener is keyed by type name. The $VisReset$ branch removes it with the same
			// key.
			_vis.addPropertyChangeListener(_type.getTypeName(), this);
		}
	}
	
	public AcmeTypeTemplateEntry(Class c, String name) {
		super(name, // label
				"", // short description
				c, // template (the actual type)
				new SystemTemplateFactory(c), // template factory
				null,
				null);
	}

	protected ImageDescriptor setVisualization(AcmeElementType type, boolean force) {
		_vis = VisualStyleRegistry.getVisualization(type);
		
		if( _vis == null )
			{
			Debug.diagnoseln( "Vis null" );
			}

		if( _visWithoutLabel != null )
			_visWithoutLabel.dispose();
		
		 _visWithoutLabel = _vis.copy();
		 // The label source is changed on the copy, so _vis keeps its own setting.
		 _visWithoutLabel.setLabelSource(1);
		Image preview = _visWithoutLabel.getPreviewImage(type);
		ImageData previewImageData = preview.getImageData();
		int imageHeight = preview.getBounds().height;
		int imageWidth = preview.getBounds().width;
		float aspectRatio = (float) imageHeight / (float) imageWidth;
		
		Image smallImage = ImageManager.createUnreferencedImage(previewImageData);

			String key = type.getTypeName()+"_preview_palette_"+type.getClass().getName();

			// The descriptor is created only when it is missing or disposed. Otherwise, setImage
			// at 431 swaps in the new image and disposes the old one.
			if( _image == null || _image.isDisposed() )
				_image = PaletteImageDescriptor
					.createDescriptor(key,
							// image for palette
							ImageManager.createImage(
									key,
									20, 12));

			// Height is checked first, so an image both taller than 12 and wider than 20 is fitted
			// on height only. For example, 40x30 has a ratio of 0.75, which gives a width of
			// 12/0.75 = 16, so 16x12. A wide image of 40x10 has a ratio of 0.25, which gives 20x5.
			// Truncation can yield 0 for very thin images, hence zeroGuard.
			if (imageHeight > 12) {
				int scaledWidth = Utils.zeroGuard((int) (12 / aspectRatio));
				ImageData sid = previewImageData.scaledTo(scaledWidth, 12);
				
				// The unscaled copy is replaced, so ImageManager is told before it is disposed.
				ImageManager.imageDisposed("AcmeTypeTemplatePaletteEntry.setVisualization",smallImage);
				smallImage.dispose();
				smallImage = ImageManager.createUnreferencedImage(sid);
			} else if (imageWidth > 20) {
				int scaledHeight = Utils
						.zeroGuard((int) (20 * aspectRatio));
				ImageData smallDataImage = previewImageData
						.scaledTo(20, scaledHeight);
				ImageManager.imageDisposed("AcmeTypeTemplatePaletteEntry.setVisualization",smallImage);
				smallImage.dispose();
				smallImage = ImageManager.createUnreferencedImage(smallDataImage);
			}

		_visWithoutLabel.dispose();
			
		_image.setImage(smallImage);
		
		return _image;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("$VisChanged$")) {
			ImageDescriptor img = setVisualization((AcmeElementType) getTemplate(),true);
			setSmallIcon(img);
			setLargeIcon(img);
			fireImageChanged();
		} else if ( evt.getPropertyName().equals( "$VisReset$" ) == true ) {
			// Only this branch unregisters the entry from _vis. After a reset, the entry receives
			// no further visualization events.
			_vis.removePropertyChangeListener( _type.getTypeName(), this );
			// should we keep the old image until the tool is removed from the palette?
			_image.dispose();
			setSmallIcon(null);
			setLargeIcon(null);
			fireImageChanged();   // make the palette remove us
		} else if ( evt.getPropertyName().equals( "Children Changed" ) ) {
			// TODO: Hmm.  It seems that to remove a tooltip, which is what we're doing if the visualization is reset
			// here and maybe in the pasteToType action, we need to remove all the palette entries for this type for this
			// AcmeAtudio instance, then re-create them if the tooltip is re-added.  Understanding the GEF model here.  Ugh.
			Debug.diagnoseln( "removing children" );
		}  else if ( evt.getPropertyName().equals( "Small Icon" ) && evt.getSource() == this ) {
			Debug.diagnoseln( _type.getTypeName() +"'s small image is changing" );
		}
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener){
		_listeners.addPropertyChangeListener(listener);
	}
	
	/**
	 * Udostepnia metode removePropertyChangeListener. Umozliwia odlaczenie nasluchiwacza ze słuchaczy zmiany konfiguracji.
	 * 
	 * @param l the l
	 */
	public void removePropertyChangeListener( PropertyChangeListener l ) {
		_listeners.removePropertyChangeListener( l );
	}
	
	/**
	 * dispose sets _listeners to null. After that, no notification is sent.
	 */
	protected void fireImageChanged(){
		if( _listeners != null )
			_listeners.firePropertyChange(PROP_TEMPL_CHANGE, null, null);
	}
	/**
	 * Entries are ordered by type name. Any object that is not an instance of this class compares
	 * as equal (0).
	 */
	public int compareTo(Object obj) {
		if(	this.getClass().isInstance(obj) ){
			AcmeTypeTemplateEntry o = (AcmeTypeTemplateEntry) obj;
			return _type.getTypeName().compareTo(o._type.getTypeName());
		}
		return 0;
	}
	
	public void setLargeIcon( ImageDescriptor icon ) {
		//This is horrible, but it ensures that we will keep a reference of every ImageDescriptor we hand off to the PaletteViewer
		//We then keep this reference until the tooltip is disposed. Dispose them when _listeners goes away and when a tooltip of 
		//a model element is there and the visualization is reset.
		if (icon != _image) 
			_image.dispose();
		super.setLargeIcon( icon );
	}
	
	public void setSmallIcon( ImageDescriptor icon ) {
		//See comment in setLargeIcon( ImageDescriptor icon )
		if (icon != _image) 
			_image.dispose();
		super.setSmallIcon( icon );
	}
	
	/**
	 * The image is released first. Then every listener is detached, and _listeners is set to null.
	 */
	public void dispose() {
		_image.dispose();
		
		if( _listeners != null ) {
			PropertyChangeListener[] listeners  = _listeners.getPropertyChangeListeners();
			for( int i = 0; i < listeners.length; i++ ) {
				_listeners.removePropertyChangeListener( listeners[i] );
			}
			_listeners = null;
		}
	}
}
