package ValriLor.model;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASContext;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeElement;
import peltaZa.representations.AcmeRepresentation;

/**
 * Adds a representation to an element, or removes it. With the preference
 * DiagramEditor.AutoOpenRepresentations set, the diagram of an added representation's system is
 * opened in the active design editor.
 */
public class RepresentationCommand extends ModelCommand {

	private static final String ADD_REP_REQUEST = "$AddRep$"; //$NON-NLS-1$
	private static final String REMOVE_REP_REQUEST = "$DelRep$"; //$NON-NLS-1$

	/**
	 * These markers serve as command type and as the ids of the diagram's representation actions.
	 */
	public static final String ADD_REP = ADD_REP_REQUEST;
	public static final String REMOVE_REP = REMOVE_REP_REQUEST;

	private final String _type;
	private AcmeElement _target;
	private AcmeRepresentation _rep;
	private Object _announcer;

	/**
	 * @param type ADD_REP or REMOVE_REP
	 * @param target the element the representation belongs to
	 * @param rep the representation to add or remove
	 */
	public RepresentationCommand(String type, AcmeElement target, AcmeRepresentation rep, Object announcer) {
		super(type);
		_type = type;
		_target = target;
		_rep = rep;
		_announcer = announcer;
	}

	public boolean canExecute() {
		// Only the two known types are accepted here, although execute treats any non-add type as
		// a remove.
		return (ADD_REP.equals(_type) || REMOVE_REP.equals(_type)) && _target != null && _rep != null;
	}

	public void execute() {
		if (ADD_REP.equals(_type)) {
			setLabel("Add representation " + _rep.getName());
			addRepresentation(_announcer);
			// Read on every execute, so a changed preference applies to the next add. Only execute
			// opens the diagram; redo of an add does not.
			if (ValriLorPlugin.getDefault().getPreferenceStore().getBoolean("DiagramEditor.AutoOpenRepresentations"))
				openRepresentation();
		} else {
			setLabel("Remove representation " + _rep.getName());
			removeRepresentation(_announcer);
		}
	}

	/**
	 * Undo and redo come from the command stack, so every view hears of them.
	 */
	public void undo() {
		if (ADD_REP.equals(_type))
			removeRepresentation(this);
		else
			addRepresentation(this);
	}

	public void redo() {
		if (ADD_REP.equals(_type))
			addRepresentation(this);
		else
			removeRepresentation(this);
	}

	protected void addRepresentation(Object announcer) {
		_target.addRepresentation(_rep);
		ValriLorChangeManager.globalChangeManager.onAddRepresentation(_target, _rep, announcer);
	}

	protected void removeRepresentation(Object announcer) {
		// Removed by name, not by the representation object.
		_target.removeRepresentation(_rep.getName());
		ValriLorChangeManager.globalChangeManager.onRemoveRepresentation(_target, _rep, announcer);
	}

	/**
	 * Shows the representation's system in place of the system that holds the target.
	 */
	private void openRepresentation() {
		// Nothing opens when no editor is active or the representation has no system.
		MultiPageAcmeEditor editor = ASContext.current().getActiveEditor();
		if (editor != null && _rep.getSystem() != null)
			editor.swapDiagramEditor(_rep.getSystem(), Helper.getAcmeSystem(_target));
	}
}
