package ValriLor.ui.editors.diagram.styles;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Role-specific options: whether the role decoration turns to follow the last segment of the
 * role's line, and which way it points. The orientation is an index into
 * Orientation.ORIENTATIONNAMES; 0 (In) turns the decoration half a turn so it points back along
 * the line, 1 (Out) keeps it pointing along the line.
 */
public class RoleVisualization extends ElementVisualization {
	/**
	 * This value is the starting orientation, and in unify it also marks an orientation that was
	 * never changed.
	 */
	private static final int DEFAULT_ROLE_ORIENTATION = Orientation.OUT;

	/**
	 * Rotation starts on, unlike the two port flags, which start off.
	 */
	private boolean _rotateRole = true;
	private int _orientation = DEFAULT_ROLE_ORIENTATION;

	/**constructor.
	 *
	 */
	public RoleVisualization() {
	}

	public RoleVisualization(int id) {
		super(id);
	}

	public boolean rotateRole() {
		return _rotateRole;
	}

	public void setRotateRole(boolean rotate) {
		_rotateRole = rotate;
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * @return the pointer orientation, an index into Orientation.ORIENTATIONNAMES (-1 if none)
	 */
	public int getOrientation() {
		return _orientation;
	}

	public void setOrientation(int o) {
		_orientation = o;
		firePropertyChange("$VisChanged$", this);
	}

	public void copyInto(ElementVisualization from) {
		// Role fields are copied only from a RoleVisualization; the superclass copy runs in every
		// case, after them, and sends the single change event.
		_copying = true;
		if (from instanceof RoleVisualization) {
			_rotateRole = ((RoleVisualization)from)._rotateRole;
			_orientation = ((RoleVisualization)from)._orientation;
		}
		super.copyInto(from);
	}

	public void importTypeSpecificVisualization(Element visElement) {
		NodeList nl;

		// As for ports, the first matching descendant is used; a missing rotate tag turns the
		// rotation off and a missing pointer gives orientation -1.
		nl = visElement.getElementsByTagName("rotateWithRole");
		setRotateRole(importOn((Element) nl.item(0)));

		nl = visElement.getElementsByTagName("pointer");
		setOrientation(importOrientation((Element) nl.item(0)));
	}

	/**
	 * Tag and attribute names must match the ones read in importTypeSpecificVisualization. The
	 * pointer element is written only for a non-negative orientation.
	 */
	public void exportTypeSpecificVisualization(Document doc, Element root) {
		Element rotate = doc.createElement("rotateWithRole");
		rotate.setAttribute("on", rotateRole() ? "true" : "false");
		root.appendChild(rotate);

		if (_orientation >= 0) {
			Element pointer = doc.createElement("pointer");
			// The orientation must index ORIENTATIONNAMES; a value past its end makes get throw
			// IndexOutOfBoundsException.
			pointer.setAttribute("orientation", (String)ElementVisualization.Orientation.ORIENTATIONNAMES.get(_orientation));
			root.appendChild(pointer);
		}
	}

	/**
	 * Unifies the shared settings as ElementVisualization does, and keeps the result a
	 * RoleVisualization so the decoration still knows how to turn. Rotation is on if either side
	 * has it on; a non-default orientation here wins over the one in from.
	 * @see ElementVisualization#unify(ElementVisualization)
	 */
	public ElementVisualization unify(ElementVisualization from) {
		RoleVisualization vis = new RoleVisualization();
		// The shared result is copied into a fresh RoleVisualization. copyInto takes role fields
		// only from a role source, so they are set explicitly afterwards.
		vis.copyInto(super.unify(from));
		// When from is not a role, this side's rotation and orientation are kept as they are.
		vis._rotateRole = _rotateRole;
		vis._orientation = _orientation;
		if (from instanceof RoleVisualization) {
			RoleVisualization fromRole = (RoleVisualization) from;
			vis._rotateRole = _rotateRole || fromRole._rotateRole;
			// For example, this side Out (1) with from In (0) gives In, while this side In with
			// from Out keeps In.
			if (_orientation == DEFAULT_ROLE_ORIENTATION)
				vis._orientation = fromRole._orientation;
		}
		return vis;
	}
}
