/*
 * A palette entry for creating a component, connector, port or role. Its icon is a label-less
 * preview of the registry's visualization for that kind of element, scaled down to fit 12 pixels
 * high or 20 wide. When the visualization reports "$VisChanged$", the icon is rebuilt and the
 * change is passed on as PROP_TEMPL_CHANGE to the entry's own listeners.
 */
package ValriLor.ui.editors.diagram.palette;

import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.ui.editors.diagram.templates.SystemTemplateFactory;
import ValriLor.util.ImageManager;
import ValriLor.util.Utils;

import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Ensemble des entrees de la palette 
 *
 */
public class GlobalTemplatePaletteEntry extends CombinedTemplateCreationEntry
		implements PropertyChangeListener {

	ElementVisualization _vis;
	ElementVisualization _visWithoutLabel;
	/**
	 * Holds 1 for component, 2 for connector, 3 for port and 4 for role, set once in the
	 * constructor and reused on each rebuild.
	 */
	int _defaultType;
	PaletteImageDescriptor _image;
	/**
	 * Listeners are kept here instead of in the superclass, so fireImageChanged reaches only those
	 * added through this class.
	 */
	PropertyChangeSupport _listeners=new PropertyChangeSupport(this);
	
	/**
	 * Creates the new visual entry in pallete
	 *
	 * @param c the class of the new visual entry to be created
	 * @param name the name of the entry
	 */
	public GlobalTemplatePaletteEntry(Class c, String name) 
		{
		super(name, // label
				"", // short description
				c, // template (the actual type)
				new SystemTemplateFactory(c), // template factory
				// not used
				null,
				null
				);

		if ( c.equals( AcmeComponent.class ) )
			{
			_defaultType=1;
			}
		else if ( c.equals( AcmeConnector.class ) )
			{
			_defaultType=2;
			}
		else if ( c.equals( AcmePort.class ) )
			{
			_defaultType=3;
			}
		else if ( c.equals( AcmeRole.class ) )
			{
			_defaultType=4;
			}
	
		// _image is still null on this first call, so setVisualization disposes no earlier
		// descriptor.
		_image=setVisualization(_defaultType);
		setSmallIcon(_image);
		setLargeIcon(_image);

		_vis.addPropertyChangeListener( "", this );
		}

	/**
	 * Parametre une visualisation a l'image 
	 */
	protected PaletteImageDescriptor setVisualization(int type) 
		{
		if(type==1){
			// Each throwaway element named "__test__" serves only to look up the registry's
			// visualization for its kind.
			_vis = VisualStyleRegistry.getVisualization(new AcmeComponent("__test__"));
		}else if(type==2){
			_vis = VisualStyleRegistry.getVisualization(new AcmeConnector("__test__"));
		}else if(type==3){
			_vis = VisualStyleRegistry.getVisualization(new AcmePort("__test__"));
		}else if(type==4){
			_vis = VisualStyleRegistry.getVisualization(new AcmeRole("__test__"));
		}
				
		if( _visWithoutLabel != null )
			_visWithoutLabel.dispose();
		
		 // The label source is changed on a copy, not on the registered visualization, which other
		 // figures and listeners share.
		 _visWithoutLabel = _vis.copy();
		 _visWithoutLabel.setLabelSource(1);
		Image preview = _visWithoutLabel.getPreviewImage(null);
		ImageData previewImageData = preview.getImageData();
		Image smallImage=null;
		String key="preview_palette_"+_defaultType;
		// Any image cached under this key from an earlier rebuild is released before a new one is
		// stored.
		ImageManager.disposeImage(key);
		
		int imageHeight = preview.getBounds().height;
		int imageWidth = preview.getBounds().width;
		// Height over width; a 40x30 preview gives 0.75.
		float aspectRatio = (float) imageHeight / (float) imageWidth;
		ImageData scaledData=previewImageData;

		// Images taller than 12 are scaled to height 12, so 40x30 becomes 16x12 (12 / 0.75);
		// otherwise those wider than 20 get width 20, so 50x10 (ratio 0.2) becomes 20x4.
		if (imageHeight > 12) {
			int scaledWidth = Utils.zeroGuard((int) (12 / aspectRatio));
			scaledData = previewImageData.scaledTo(scaledWidth, 12);
			smallImage=new Image(null, scaledData);
			ImageManager.imageCreated("GlobalTemplatePaletteEntry.setVisualization." + key, smallImage);
		} else if (imageWidth > 20) {
			int scaledHeight = Utils
					.zeroGuard((int) (20 * aspectRatio));
			scaledData = previewImageData.scaledTo(20, scaledHeight);
			smallImage=new Image(null, scaledData);
			ImageManager.imageCreated( "GlobalTemplatePaletteEntry.setVisualization." + key, smallImage);	
		}else{
			// A preview that already fits is copied unchanged.
			smallImage= 
				new Image(null,preview,SWT.IMAGE_COPY);
			ImageManager.imageCreated( "GlobalTemplatePaletteEntry.setVisualization." + key, smallImage);	
		}
		// Disposing the old descriptor also disposes the image it wraps.
		if( _image!=null)
			_image.dispose();
		
		// The cache receives the preview data itself when no scaling happened, while the
		// descriptor wraps the separate smallImage.
		ImageManager.createImage(key,scaledData );
		PaletteImageDescriptor img;
		img=PaletteImageDescriptor.createDescriptor(key, smallImage);
		_image=img;
		
		// The copy is needed only to render the preview, so it is released once the icon image
		// exists.
		_visWithoutLabel.dispose();
		
		return img;
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Only "$VisChanged$" is handled; every other event is ignored.
		if (evt.getPropertyName().equals("$VisChanged$")) {
			ImageDescriptor img = setVisualization(_defaultType);
			setSmallIcon(img);
			setLargeIcon(img);
			fireImageChanged();
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.gef.palette.CombinedTemplateCreationEntry#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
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
	 * Fire image changed.
	 */
	protected void fireImageChanged(){
		// With both values null, PropertyChangeSupport does not treat the event as unchanged, so
		// every listener is notified.
		_listeners.firePropertyChange(AcmeTypeTemplateEntry.PROP_TEMPL_CHANGE, null, null);
	}
	
	/**
	 * Dispose.
	 */
	public void dispose(){
			// Releases the current icon image only; listeners added to this entry stay registered.
			_image.dispose();
		}
}
