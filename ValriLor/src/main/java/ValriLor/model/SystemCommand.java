package ValriLor.model;

import ValriLor.util.ValriLorChangeManager;

import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeSystem;

/**
 * Adds a system to a design or removes one from it. The type string ("$AddSys$" or "$DelSys$")
 * picks which, and is also the label. Both are undone by the opposite change; every change is
 * announced with onAddSystem / onRemoveSystem, which adds or removes the system's diagram page.
 */
public class SystemCommand extends ModelCommand {

	public static final String ADD_SYSTEM = "$AddSys$";
	public static final String REMOVE_SYSTEM = "$DelSys$";

	private String _type;
	private AcmeSystem _system;
	private AcmeDesign _design;
	private Object _announcer;
	// True while the command's change is in the design, so a failed add is not undone.
	private boolean _applied = false;

	public SystemCommand(String type, AcmeSystem sys, AcmeDesign des, Object ann) {
		super(type);
		_type = type;
		_system = sys;
		_design = des;
		_announcer = ann;
	}

	public boolean canExecute() {
		return _system != null && _design != null
			&& (ADD_SYSTEM.equals(_type) || REMOVE_SYSTEM.equals(_type));
	}

	public void execute() {
		if (ADD_SYSTEM.equals(_type)) {
			// Counts as applied only when the add succeeded.
			_applied = addSystem();
		} else {
			removeSystem();
			// A removal always counts as applied.
			_applied = true;
		}
	}

	public void redo() {
		// Repeats execute, which announces the change to every view again.
		execute();
	}

	public void undo() {
		if (!_applied) {
			return;
		}
		if (ADD_SYSTEM.equals(_type)) {
			removeSystem();
		} else {
			// If the name was taken in the meantime, errorReason is set and the system stays out.
			// _applied still becomes false.
			addSystem();
		}
		_applied = false;
	}

	/**
	 * A name clash is kept in errorReason (see checkError) and changes nothing.
	 */
	private boolean addSystem() {
		try {
			_design.addSystem(_system);
		} catch (AcmeIllegalNameException e) {
			errorReason = e;
			return false;
		}
		// Cleared on success, so checkError does not throw a clash from an earlier attempt.
		errorReason = null;
		ValriLorChangeManager.globalChangeManager.onAddSystem(_design, _system, _announcer);
		return true;
	}

	private void removeSystem() {
		_design.removeSystem(_system);
		ValriLorChangeManager.globalChangeManager.onRemoveSystem(_design, _system, _announcer);
	}
}
