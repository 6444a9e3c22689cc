/*
 * Draws a role as a polyline from its parent connector's location to the role's own stored
 * location, with a RoleDecoration as the target decoration. The end point doubles as the role's
 * position: setEnd writes it into SystemView before the decoration rereads it. The figure listens
 * to its visualization under the role's qualified name plus 'r', registering in setModel and
 * addNotify and unregistering in removeNotify. Bendpoints are supplied from outside and only read
 * here, through getLastBendpoint, to orient the decoration.
 */
package ValriLor.ui.editors.diagram.figures;

import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeRole;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

public class RoleView extends PolylineConnection implements ElementView,
		PropertyChangeListener {
	private ElementVisualization _vis;

	private AcmeRole _model = null;

	private FigureCanvas _figureCanvas = null;

	private RoleDecoration _roleDecoration;

	private double _selectionDistance = -1.0;

	private PointList _bendpoints = null;

	public Point _endBeforeMoving = null;

	public boolean _isMoving = false;

	public boolean _isBendpointMoving = false;

	public boolean _isBendpointBeingCreated = false;

	public AcmeElement getModel() {
		return _model;
	}

	public void setModel(AcmeElement model) {
		_model = (AcmeRole) model;
		_vis = VisualStyleRegistry.getVisualization(model);
		// The key is the qualified name plus 'r'; removeNotify must use the same key to
		// unregister.
		_vis.addPropertyChangeListener(_model.getQualifiedName() + 'r', this);

		setForegroundColor(getVisualization().getFillColor());

		// Sets start and end, which also creates the decoration, so _model and _vis must be
		// assigned first.
		scale();
	}

	public void setFigureCanvas(FigureCanvas figureCanvas) {
		_figureCanvas = figureCanvas;
	}

	public FigureCanvas getFigureCanvas() {
		return _figureCanvas;
	}

	public void setSelectionDistance(double selectionDistance) {
		_selectionDistance = selectionDistance;
	}

	public double getSelectionDistance() {
		return _selectionDistance;
	}

	/**
	 * 
	 * The role defines its end point
	 */
	public void setEnd(Point point) {
		// Stored before the decoration is built or updated, because RoleDecoration.setModel reads
		// its location back from SystemView.
		SystemView.setLocation(_model, (Point) point);
		
		if (_model != null) {
			// A single decoration is created and then reused; later calls only make it reread
			// location and size.
			if (_roleDecoration == null) {
				_roleDecoration = new RoleDecoration(_model, this);
			} else {
				_roleDecoration.setModel(_model);
			}
			setTargetDecoration(_roleDecoration);
		}
		super.setEnd(point);

	}

	/**
	 * if needed the calculated points are translated to the (0,0) origin
	 * (=_figureCanvas.getViewport().getClientArea().x, _figureCanvas.getViewport().getClientArea().y
	 * 
	 * 
	 * @return the translation point
	 */
	public Point getOffset() {
		// Both offsets stay 0 when no canvas is attached, giving (0, 0).
		int offsetY = 0;
		int offsetX = 0;

		if (_figureCanvas != null) {
			offsetY = _figureCanvas.getViewport().getClientArea().y;
			offsetX = _figureCanvas.getViewport().getClientArea().x;
		}
		return new Point(offsetX, offsetY);
	}

	protected void scale() {
		// Assumes a model is set; the parent is not checked for null before the instanceof test.
		AcmeElement e = (AcmeElement) _model.getParent();

		if (e instanceof AcmeConnector) {
			AcmeConnector acmeConnector = (AcmeConnector) e;
			// The line starts at the connector's location and ends at the role's stored location.
			Point location = SystemView.getLocation(acmeConnector, true);
			Helper.getSize(acmeConnector);
			Point endPoint = SystemView.getLocation(_model, true);
			setStart(new Point(location.x, location.y));
			setEnd(endPoint);
		} else {
			// Without a connector parent, a horizontal line from x 100 to 200 is drawn at a random
			// y between 50 and 149.
			int y = (int) (Math.random() * 100) + 50;
			setStart(new Point(100, y));
			setEnd(new Point(200, y));
		}
	}

	public void layout() {
		getConnectionRouter().route(this);

		// Clearing bounds makes the polyline compute them again from the newly routed points
		// before repaint and the move event.
		bounds = null;
		repaint();
		fireMoved();
	}

	public void addNotify() {
		super.addNotify();

		// removeNotify sets _vis to null, so after re-adding, the visualization is looked up again
		// and the listener is registered again; the one setModel looked up is listened to already.
		if (_model != null && _vis == null) {
			_vis = VisualStyleRegistry.getVisualization(_model);
			_vis.addPropertyChangeListener(_model.getQualifiedName() + 'r', this);
		}
	}

	protected void outlineShape(Graphics graphics) {
		// The state is saved because colour, style and width are changed for this outline only and
		// restored after it.
		graphics.pushState();

		// The variant is chosen per model on every paint, so a change in the model's state shows
		// without resetting _vis.
		ElementVisualization vis = _vis.getVariantToApply(_model);
		setForegroundColor(vis.getOutlineColor());
		setLineStyle(vis.getOutlineStyle());
		setLineWidth(vis.getOutlineWidth());
		super.outlineShape(graphics);

		graphics.popState();
	}

	public ElementVisualization getVisualization() {
		return _vis;
	}

	public void resetVisualization() {
		ElementVisualization newVis = VisualStyleRegistry
				.getVisualization(_model);
		// Listeners move only when the registry returns a different object; the same object leaves
		// everything as it is.
		if (newVis != _vis) {
			_vis.removePropertyChangeListener(_model.getQualifiedName(), this);
			_vis = newVis;
			_vis.addPropertyChangeListener(_model.getQualifiedName(), this);
			repaint();
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("$VisChanged$")) {
			// The event carries the replacement visualization itself, which is taken as it is
			// before repainting.
			_vis = (ElementVisualization) evt.getNewValue();
			repaint();
		} else if (evt.getPropertyName().equals( "$VisReset$" ) == true) {
			resetVisualization();
		}
	}

	public void removeNotify() {
		super.removeNotify();
		// The null check lets removeNotify run again harmlessly; addNotify looks up the
		// visualization again when the figure is re-added.
		if (_vis != null) {
			_vis.removePropertyChangeListener(_model.getQualifiedName() + 'r',
					this);
			_vis = null;
		}
	}

	/**
	 * @return the _roleDecoration
	 */
	public RoleDecoration getDecoration() {
		return _roleDecoration;
	}

	/**
	 * @return the last bendpoint, or the start point if there are no bendpoints
	 */
	public Point getLastBendpoint() {
		if ((_bendpoints == null) || (_bendpoints.size() == 0))
			return getStart();
		else
			return _bendpoints.getLastPoint();
	}

	/**
	 * @return _bendpoints
	 */
	public PointList getBendpoints() {
		return _bendpoints;
	}

	/**
	 * @param bendPoints
	 *            set _bendpoints
	 */
	public void setBendpoints(PointList bendPoints) {
		// The list is stored by reference, so changes the caller makes later show here too.
		_bendpoints = bendPoints;
	}
}
