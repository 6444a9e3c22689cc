package ValriLor.ui.editors.diagram.styles;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A rectangle paired with a status flag. Both constructors start the status as ENABLED. The
 * no-argument constructor leaves the rectangle null until setRectangle is called.
 */
public class Location {
    public static final int ENABLED = 0;
    public static final int DISABLED = 1;
    private Rectangle _rectangle = null;
    private int _status = ENABLED;
    public Location(Rectangle r) {
        _rectangle = r;
        _status = ENABLED;
    }

    public Location() {
        _status = ENABLED;
    }

	/**
	 * Returns the rectangle.
	 * @return Rectangle
	 */
	public Rectangle getRectangle() {
		return _rectangle;
	}

	/**
	 * Returns the status.
	 * @return int
	 */
	public int getStatus() {
		return _status;
	}

	/**
	 * Sets the rectangle.
	 * @param rectangle The rectangle to set
	 */
	public void setRectangle(Rectangle rectangle) {
		_rectangle = rectangle;
	}

	/**
	 * Sets the status.
	 * @param status The status to set
	 */
	public void setStatus(int status) {
		_status = status;
	}

}
