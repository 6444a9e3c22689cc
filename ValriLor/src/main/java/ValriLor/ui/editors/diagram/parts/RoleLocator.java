package ValriLor.ui.editors.diagram.parts;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

public class RoleLocator extends AbstractLocator {

	private Connection connection;
	private int distance;


	/**
	 * Constructor for RoleLocator.
	 * @param connection
	 * @param distance distance from the connection's end point
	 */
	public RoleLocator(Connection connection, int distance) {
		setConnection(connection);
		setDistance(distance);
	}
	
	public int getDistance() { return distance; }
	
	protected Connection getConnection() {
		return connection;
	}

	/**
	 * @see org.eclipse.draw2d.AbstractLocator#getReferencePoint()
	 */
	protected Point getReferencePoint() {
		// The location is computed in the connection's coordinates and then translated to absolute
		// coordinates, as the locator's reference point expects.
		Point p = getLocation(getConnection().getPoints());
		getConnection().translateToAbsolute(p);
		return p;
	}

	/**
	 * Returns the point on the last segment that lies <i>distance</i> away
	 * from the end point.
	 */
	protected Point getLocation(PointList points) {
		// At least two points are needed. A connection with fewer points throws here.
		int i = points.size() - 1;
		int j = i - 1;
		Point p1 = points.getPoint(j);
		Point p2 = points.getPoint(i);
		Dimension d = p2.getDifference(p1);	// Get difference does endpt - startpt
		
		// If distance = a, endpoint = (x2,y2), then point location is (x,y):
		// (x - x2)^2 + (y - y2)^2 = a^2 ---------(1)
		// y2 - y1 / x2 - x1 = y2 - y / x2 -x ---------(2)
		// i.e. a^2 = (x - x2)^2 + ((x-x2)(y2-y1)/(x2-x1))^2
		//		(x-x2)^2 = a^2 / (1 + ((y2 - y1)/(x2 - x1))^2)
		double t = (double) distance * distance / (d.width * d.width + d.height * d.height);	// t = (a / segment length)^2
		// Continuing the example, t = 0.1, so the point is p2 minus (3, 4), which is 5 pixels back
		// along the segment.
		t = Math.sqrt(t);	// Now t = a / segment length
		// The shared Point.SINGLETON is overwritten by the next call, so callers must use the
		// result at once or copy it.
		return Point.SINGLETON.setLocation(p2.x - (int) (d.width * t), p2.y - (int) (d.height*t));
	}

	protected void setDistance(int distance) { this.distance = distance; }
	
	/**
	 * @param connection The connection to set.
	 */
	protected void setConnection(Connection connection) {
		this.connection = connection;
	}

}
