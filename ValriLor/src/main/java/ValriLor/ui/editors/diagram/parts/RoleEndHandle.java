package ValriLor.ui.editors.diagram.parts;

import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.handles.ConnectionHandle;
import org.eclipse.gef.tools.ConnectionEndpointTracker;

/**
 * @see org.eclipse.gef.handles.LocatorHandle
 * @see org.eclipse.gef.tools.ConnectionEndpointTracker
 */
public final class RoleEndHandle extends ConnectionHandle {

	/**
	 * Creates a new handle and attaches its locator to the <i>target</i> 
	 * endpoint of the given connection.
	 * @param owner the owning connection edit part
	 */
	public RoleEndHandle(ConnectionEditPart owner) {
		setOwner(owner);
		// The locator uses getConnection(), which depends on the owner, so setOwner must come
		// first.
		setLocator(new ConnectionLocator(getConnection(), ConnectionLocator.TARGET));
	}

	/**
	 * Creates a new handle and attaches its locator to the <i>target</i> 
	 * endpoint of the given connection.
	 * @param owner the owning connection edit part
	 * @param fixed whether this handle is <i>fixed</i> (unmovable) or not.
	 */
	public RoleEndHandle(ConnectionEditPart owner, boolean fixed) {
		// A fixed handle returns no drag tracker, so it cannot be moved.
		super(fixed);
		setOwner(owner);
		setLocator(new ConnectionLocator(getConnection(), ConnectionLocator.TARGET));
	}

	/**
	 * Creates a handle with a hand cursor and no owner or locator.
	 */
	public RoleEndHandle() {
		setCursor(SharedCursors.HAND);
	}

	/**
	 * Returns <code>null</code> if the Fixed flag is set.
	 * @return <code>null</code> if the Fixed flag is set.
	 */
	protected DragTracker createDragTracker() {
		// A null tracker means a drag on this handle does nothing.
		if (isFixed())
			return null;

		// RoleEndpointTracker shows a plug cursor while the drag would attach the role to a port.
		ConnectionEndpointTracker tracker = new RoleEndpointTracker((ConnectionEditPart)getOwner());
		tracker.setCommandName("Reconnection target");
		tracker.setDefaultCursor(getCursor());
		return tracker;
	}

}
