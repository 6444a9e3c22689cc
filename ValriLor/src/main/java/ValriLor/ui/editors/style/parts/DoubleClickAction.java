/*
 * Forwards run() to PropertyStyleList.handleDoubleClick, so the viewer's double-click listener can
 * trigger it like any other action.
 */
package ValriLor.ui.editors.style.parts;

import org.eclipse.jface.action.Action;

final class DoubleClickAction extends Action {
	DoubleClickAction(final PropertyStyleList propertyStyleList) {
	    this.propertyStyleList = propertyStyleList;
    }
    public void run() {
    	propertyStyleList.handleDoubleClick();
	}
    final PropertyStyleList propertyStyleList;
}
