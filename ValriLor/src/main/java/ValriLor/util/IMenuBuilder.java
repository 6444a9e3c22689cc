package ValriLor.util;

import org.eclipse.jface.action.IMenuManager;

/**
 *
 * IMenuBuilder is an interface that permits several different kinds of
 * object to construct context menus in the same way.
 **/

public interface IMenuBuilder {
	/**
	 * Build and return a sub menu, which is typically contributed to the parent context menu.
	 * 
	 * @return submenu built
	 */
    public IMenuManager buildMenu();
}
