package ValriLor.util;

import org.eclipse.swt.graphics.Image;

/* 
 *
 * ITipInformer specifies an interface for data structures that want to provide
 * tooltip or mouse-over information.
 *
 */
public interface ITipInformer {
	/**
	 * @return the tip information string
	 */
	public String getTipInformation();
	
	/**
	 * @return an image to go along with the tip string
	 */
	public Image getTipImage();
	
	/**
	 * @return true if the object has a specific tip information
	 */
	public boolean hasTipInformation();
}
