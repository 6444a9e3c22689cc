package ValriLor.model;

import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeRole;
import peltaZa.properties.AcmeProperty;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.commands.Command;

/**
 * Base of the bendpoint commands of a role. The role keeps its bendpoints in its
 * "vis-bendpoints" property (Helper.getBendpoints/setBendpoints). The drag feedback of
 * RoleBendpointEditPolicy already writes created and moved points into the role, so execute
 * records the role's bendpoints as the command leaves them; a DeleteBendpointCommand takes the
 * point at the index out first. Undo and redo write the recorded lists back.
 */
public class BendpointCommand extends Command {

	private int _index;
	private Point _location;
	private AcmeRole _role;
	private Dimension _d1;
	private Dimension _d2;

	/**
	 * The role's bendpoints before and after execute.
	 */
	private PointList _before;
	private PointList _after;

	public boolean canExecute() {
		return _role != null;
	}

	public void execute() {
		_before = copy(Helper.getBendpoints(_role));
		if (this instanceof DeleteBendpointCommand)
			Helper.removeBendpoint(_role, _index, null, null);
		_after = copy(Helper.getBendpoints(_role));
		announce();
	}

	public void undo() {
		store(_before);
	}

	public void redo() {
		store(_after);
	}

	public int getIndex() {
		return _index;
	}

	public void setIndex(int index) {
		_index = index;
	}

	public void setLocation(Point location) {
		_location = location;
	}

	public AcmeRole getRole() {
		return _role;
	}

	public void setRole(AcmeRole role) {
		_role = role;
	}

	/**
	 * The new point's offsets from the role's start and end.
	 */
	public void setRelativeDimensions(Dimension dim1, Dimension dim2) {
		_d1 = dim1;
		_d2 = dim2;
	}

	private void store(PointList bendpoints) {
		// An empty list leaves the property with an empty value; Helper ignores null.
		Helper.setBendpoints(_role, (bendpoints != null) ? bendpoints.getCopy() : new PointList());
		announce();
	}

	/**
	 * The bendpoints are a property of the role, so the change goes out as a property change:
	 * the text and the editor's dirty state follow it.
	 */
	private void announce() {
		AcmeProperty property = _role.getProperty("vis-bendpoints");
		if (property != null)
			ValriLorChangeManager.globalChangeManager.onSetProperty(_role, property, property.getValue(), this);
	}

	private static PointList copy(PointList bendpoints) {
		return (bendpoints != null) ? bendpoints.getCopy() : null;
	}
}
