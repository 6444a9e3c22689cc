package ValriLor.ui.editors.diagram.styles;

/**
 * Listener notified when a visual style is changed.
 *
 */
public interface IVisualStyleListener {

	/**
	 * Called when a visual style is altered by the user.
	 * 
	 * @param newStyle the changed style.
	 * @param element the element to apply the style to.
	 */
	void changeVisualStyle(VisualStyle newStyle,
						   ElementVisualization element);	
}
