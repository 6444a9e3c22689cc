package ValriLor.ui.views;

import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * A page in an element view.
 * 
 *  
 *          This interface can be implemented by classes that want to
 *         participate in an element view.
 *  
 */
public interface IElementViewPage extends IContentOutlinePage {

	/**
	 * Returns this page's site.
	 * 
	 * @return the page site
	 */
	IPageSite getSite();
}
