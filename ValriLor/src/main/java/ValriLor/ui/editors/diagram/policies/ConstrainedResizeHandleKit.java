/*
 * Builds the selection handle list for a graphical edit part. It adds a move handle plus only
 * those resize handles whose direction the model's visual style allows. When the model is not an
 * AcmeElement, it falls back to the full GEF resizable handle set. Each resize handle carries its
 * own tracker for its direction.
 */
package ValriLor.ui.editors.diagram.policies;

import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;

import peltaZa.elements.AcmeElement;

import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Handle;
import org.eclipse.gef.handles.ResizableHandleKit;
import org.eclipse.gef.handles.ResizeHandle;
import org.eclipse.gef.tools.ResizeTracker;

/**
 * Similar to org.eclipse.gef.handles.ResizableHandleKit, but for AcmeElements
 * only adds the resize handles for the directions the element's visualization allows.
 */
public class ConstrainedResizeHandleKit {

	/**
	 * Appends to the caller's list rather than replacing it. For example, a style that allows
	 * height but not width yields a move handle plus north and south handles, and no corner
	 * handles.
	 */
	public static void addHandles(GraphicalEditPart part, List handles) {
        if (part.getModel() instanceof AcmeElement) {
		    ResizableHandleKit.addMoveHandle(part, handles);
		    ElementVisualization vis = VisualStyleRegistry.getVisualization((AcmeElement)part.getModel());
            if (vis.canResizeHeight()) {
                handles.add(createHandle(part, PositionConstants.NORTH));
                handles.add(createHandle(part, PositionConstants.SOUTH));
            }
            if (vis.canResizeWidth()) {
                handles.add(createHandle(part, PositionConstants.EAST));
                handles.add(createHandle(part, PositionConstants.WEST));
            }
            // A corner handle changes both dimensions at once, so corners appear only when both
            // are allowed. With both allowed, the list gets one move handle and eight resize
            // handles.
            if (vis.canResizeHeight() && vis.canResizeWidth()) {
                handles.add(createHandle(part, PositionConstants.SOUTH_EAST));
                handles.add(createHandle(part, PositionConstants.SOUTH_WEST));
                handles.add(createHandle(part, PositionConstants.NORTH_WEST));
                handles.add(createHandle(part, PositionConstants.NORTH_EAST));
            }
        } else {
            // Non-Acme models get every GEF resize handle, with no style check.
            ResizableHandleKit.addHandles(part, handles);
        }
    }

    /**
     * Pairs a resize handle with a ResizeTracker for the same direction, so dragging that handle
     * resizes the owner along that side or corner.
     */
    static Handle createHandle(GraphicalEditPart owner, final int direction) {
        ResizeHandle h = new ResizeHandle(owner, direction);
		h.setDragTracker(new ResizeTracker(owner, direction));
		return h;
    }
}
