package ValriLor.model;

import ValriLor.util.ValriLorChangeManager;

import peltaZa.elements.AcmeElementType;

/**
 * Adds a supertype (or superfamily) to a type, or removes it. Removing a superfamily cannot be
 * undone; the menu action warns about that.
 */
public class SupertypeAssignmentCommand extends ModelCommand {

	/**
	 * The same strings as TypeAssignmentCommand's requests.
	 */
	private static final String ASSIGN_TYPE_REQUEST = "$AssignType$"; //$NON-NLS-1$
	private static final String UNASSIGN_TYPE_REQUEST = "$UnAssignType$"; //$NON-NLS-1$
	private static final String ASSIGN_FAMILY_REQUEST = "$AssignFamily$"; //$NON-NLS-1$
	private static final String UNASSIGN_FAMILY_REQUEST = "$UnAssignFamily$"; //$NON-NLS-1$

	private final String _type;
	private final boolean _assign;
	private AcmeElementType _target;
	private AcmeElementType _supertype;
	private Object _announcer;

	/**
	 * @param type "$AssignType$", "$UnAssignType$", "$AssignFamily$" or "$UnAssignFamily$"
	 * @param target the type that gets or loses the supertype
	 * @param supertype the supertype
	 */
	public SupertypeAssignmentCommand(String type, AcmeElementType target, AcmeElementType supertype, Object announcer) {
		super(type);
		_type = type;
		// Type and family requests behave alike here; they differ only in canUndo.
		_assign = ASSIGN_TYPE_REQUEST.equals(type) || ASSIGN_FAMILY_REQUEST.equals(type);
		_target = target;
		_supertype = supertype;
		_announcer = announcer;
	}

	public boolean canExecute() {
		boolean known = _assign || UNASSIGN_TYPE_REQUEST.equals(_type) || UNASSIGN_FAMILY_REQUEST.equals(_type);
		// A type cannot be made its own supertype through this command.
		return known && _target != null && _supertype != null && _target != _supertype;
	}

	public boolean canUndo() {
		// The other three requests can be undone.
		return !UNASSIGN_FAMILY_REQUEST.equals(_type);
	}

	public void execute() {
		// Uses the supertype's name, so it needs a non-null supertype, as canExecute requires.
		setLabel((_assign ? "Add supertype " : "Remove supertype ") + _supertype.getTypeName());
		if (_assign)
			assign(_announcer);
		else
			unassign(_announcer);
	}

	/**
	 * Undo and redo come from the command stack, so every view hears of them.
	 */
	public void undo() {
		if (_assign)
			unassign(this);
		else
			assign(this);
	}

	public void redo() {
		if (_assign)
			assign(this);
		else
			unassign(this);
	}

	protected void assign(Object announcer) {
		_target.addSuperType(_supertype);
		ValriLorChangeManager.globalChangeManager.onAssignType(_target, _supertype, announcer);
	}

	protected void unassign(Object announcer) {
		_target.removeSuperType(_supertype);
		ValriLorChangeManager.globalChangeManager.onUnAssignType(_target, _supertype, announcer);
	}
}
