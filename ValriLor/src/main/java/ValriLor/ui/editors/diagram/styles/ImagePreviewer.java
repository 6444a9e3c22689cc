package ValriLor.ui.editors.diagram.styles;

/**
 * Interface used by ImageSelectionGroup to tell a preview to
 * update its image
 */
public interface ImagePreviewer {
	/**
	 * tell object to update its image from the image being used.
	 */
	public void updatePreview();
}
