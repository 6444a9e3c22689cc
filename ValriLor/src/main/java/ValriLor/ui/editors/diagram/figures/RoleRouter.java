package ValriLor.ui.editors.diagram.figures;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Routes a role line through its bendpoints. A RoleView is not anchored: its start (the
 * connector) and its end (the role location) are set on the line itself, so the router keeps the
 * line's current first and last points and puts the bendpoints given as routing constraint (a
 * List of Bendpoints) in between. An anchored connection takes its ends from the anchors instead.
 */
public class RoleRouter extends AbstractRouter {

	/** The routing constraint (List of Bendpoint) of each connection */
	private Map _constraints = new HashMap();

	public Object getConstraint(Connection connection) {
		// Null for a connection that never had a constraint; route then adds no bendpoints.
		return _constraints.get(connection);
	}

	public void setConstraint(Connection connection, Object constraint) {
		_constraints.put(connection, constraint);
	}

	public void remove(Connection connection) {
		// Entries stay in the map until they are removed here.
		_constraints.remove(connection);
	}

	public void route(Connection conn) {
		PointList points = conn.getPoints();
		Point start;
		Point end;
		// The line's own ends come first: GEF gives every connection part without a source or
		// target its default XY anchors, which are not the role's ends.
		if (points.size() > 0) {
			start = points.getFirstPoint();
			end = points.getLastPoint();
		} else if (conn.getSourceAnchor() != null && conn.getTargetAnchor() != null) {
			// translateToRelative changes its argument in place, so the anchor point is copied
			// first.
			start = getStartPoint(conn).getCopy();
			conn.translateToRelative(start);
			end = getEndPoint(conn).getCopy();
			conn.translateToRelative(end);
		} else {
			// Nothing to route yet: the line gets its ends later through setStart/setEnd.
			return;
		}

		PointList routed = new PointList();
		routed.addPoint(start);
		List bendpoints = (List) getConstraint(conn);
		if (bendpoints != null) {
			for (int i = 0; i < bendpoints.size(); i++) {
				Bendpoint bp = (Bendpoint) bendpoints.get(i);
				// Bendpoint locations are added untranslated, so they must already be in the
				// connection's coordinates.
				routed.addPoint(bp.getLocation());
			}
		}
		routed.addPoint(end);
		// The routed list becomes the line's points, so the next call takes its first and last
		// points as the ends again.
		conn.setPoints(routed);
	}
}
