/*
 * Draws the marker at the end of a role's connection line, centred on the location stored for the
 * role and sized from Helper or, failing that, the visualization's default size. fillShape hands
 * the bounds, the unrotated inner size and an angle to the visualization. The angle follows the
 * last segment of the owning RoleView, flipped for orientation 0, unless the visualization
 * disables role rotation.
 */
package ValriLor.ui.editors.diagram.figures;

import ValriLor.ui.editors.diagram.styles.RoleVisualization;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeRole;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class RoleDecoration extends AcmeVisElement implements RotatableDecoration {
	// INVESTIGATE RECTANGLE's IMPLEMENTATION

	private RoleView _roleView = null;

	Dimension _innerSize = null;
	Dimension _size = null;
	Point _location = null;
	/**
	 * fillShape uses 100.0 to mean that no angle is stored: it resets to it when rotation is off,
	 * and reuses only a value other than 100.0.
	 */
	double _rotation = 100.0;

	public RoleDecoration (AcmeRole model, RoleView rv) {
		setModel(model);
		_roleView = rv;
	}
	
	public void setModel (AcmeRole model) {
		super.setModel(model);
		_location = SystemView.getLocation(model, true);
		_size = Helper.getSize(model);
		if (_size == null)
			_size = getVisualization().getSize();
		// Copy of the size before any later change to _size, passed to the visualization as the
		// inner size.
		_innerSize = new Dimension(_size);
		setLocation(_location);
	}
	
	public void setLocation (Point p) {
		// The caller's Point is kept and shifted in place, so after this call p holds the top-left
		// corner, not the centre.
		_location = p;
		recalculateLocation();
		super.setLocation(_location);
		super.setSize(_size);
	}

	public void setReferencePoint(Point ref) {
	}

	protected void fillShape(Graphics graphics) {
		// Stays 0 when rotation is disabled or no angle has been stored yet.
		double rotation = 0.0;
		if (_vis instanceof RoleVisualization
				&&( ! ((RoleVisualization)_vis).rotateRole())) {
			_rotation = 100.0;
		} else if (_roleView != null
				&& _vis instanceof RoleVisualization) {
			// Last segment runs from the last bendpoint (or the start) to the end, so diff (10,
			// 10) gives atan2 = π/4.
			Dimension diff = _roleView.getEnd()
				.getDifference(_roleView.getLastBendpoint());
			double angle = Math.atan2(diff.height, diff.width);
			if (_vis instanceof RoleVisualization
					&& ((RoleVisualization)_vis).getOrientation() == 0) 
				angle = angle + Math.PI;
			rotation = _rotation = angle;
		} else if (_rotation != 100.0) {
			rotation = _rotation;
		}

		_vis.fillShape(
			graphics,
			new Rectangle(_location, _size),
			_innerSize,
			rotation);
	}

	private void recalculateSize () {
		if (_size != null && _roleView != null) {
			Dimension diff = _roleView.getEnd().getDifference(_roleView.getStart());
			// Height is negated because screen y grows downward; width and height below are the
			// bounding box of _size rotated by that angle, so 20x10 at 90° gives 10x20.
			double angle = Math.atan2(0 - diff.height, diff.width);
			double width = Math.abs(_size.width * Math.cos(angle)) +
							Math.abs(_size.height * Math.sin(angle));
			double height = Math.abs(_size.width * Math.sin(angle)) +
							Math.abs(_size.height * Math.cos(angle));
			_size = new Dimension((int)Math.round(width), (int)Math.round(height));
		}
	}
	
	private void recalculateLocation () {
		if (_location != null) {
			// Integer halving centres the figure on the stored point: size 20x10 at (100, 50)
			// gives (90, 45).
			_location.x -= _size.width/2;
			_location.y -= _size.height/2;
		}
	}
	
	public double getRotation () {
		return _rotation;
	}
}
