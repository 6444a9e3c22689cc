package ValriLor.ui.editors.diagram.parts;

import ValriLor.ui.editors.diagram.figures.ElementColorConstants;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.handles.ConnectionHandle;
import org.eclipse.gef.tools.ConnectionEndpointTracker;

/**
 * @see org.eclipse.gef.handles.LocatorHandle
 * @see org.eclipse.gef.tools.ConnectionEndpointTracker
 */
public final class RoleMidHandle extends ConnectionHandle {

	// Allows invisible handles, so that editing can be done
	// programmatically.
	private boolean visible = true;
	
	/**
	 * Creates a new handle and attaches its locator to the point on the
	 * connection that lies <i>distance</i> away from its end point.
	 * @param owner the owning connection edit part
	 * @param visible whether the handle is painted
	 * @param distance distance from the connection's end point
	 * @see RoleLocator
	 */
	public RoleMidHandle(ConnectionEditPart owner, boolean visible, int distance) {
		setCursor(SharedCursors.HAND);
		setOwner(owner);
		// The owner is set before the locator because getConnection() reads the owner.
		setLocator(new RoleLocator(getConnection(), distance));	
		this.visible = visible;
	}

	/**
	 * Creates a handle with a hand cursor and no owner or locator.
	 */
	public RoleMidHandle() {
		setCursor(SharedCursors.HAND);
	}

	/**
	 * Returns <code>null</code> if the Fixed flag is set.
	 * @return <code>null</code> if the Fixed flag is set.
	 */
	protected DragTracker createDragTracker() {
		if(isFixed())
			return null;
		// Dragging the mid handle uses the same reconnection tracker as the end handle.
		ConnectionEndpointTracker tracker = new RoleEndpointTracker((ConnectionEditPart)getOwner());
		tracker.setCommandName("Reconnection target");
		tracker.setDefaultCursor(getCursor());
		return tracker;
	}

	public void paintFigure(Graphics g) {
		if (visible) {
			Point center = getBounds().getCenter();
			// Only a 1x1 dot is filled at the handle's centre. Invisible handles paint nothing but
			// can still be hit and dragged.
			Rectangle r = new Rectangle(center, new Dimension(1, 1));
			g.setBackgroundColor(ElementColorConstants.roleFillColor);
			g.fillRectangle(r);
		}
	}
}
