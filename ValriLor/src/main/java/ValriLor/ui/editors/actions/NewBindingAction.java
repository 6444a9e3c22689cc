package ValriLor.ui.editors.actions;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;
import ValriLor.util.Helper;
import ValriLor.util.ValriLorChangeManager;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;
import peltaZa.representations.AcmeBinding;
import peltaZa.representations.AcmeBindingsMap;
import peltaZa.representations.AcmeRepresentation;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;

/**
 * Binds a port (role) of the represented component (connector) to a port (role) inside the
 * representation's system. In a representation diagram the outer ports are shown as binding
 * points; the action is enabled when one binding point and one inner port or role of the diagram's
 * system are selected, and they are not bound yet.
 */
public class NewBindingAction extends SelectionAction {

	/**
	 * EditorContextMenuProvider looks the action up by this id.
	 */
	public static final String ID = "New binding";

	private DiagramEditor _editor;

	public NewBindingAction(DiagramEditor editor) {
		super(editor);
		_editor = editor;
		setId(ID);
		setText("New Binding");
		setToolTipText("Binds the selected outer port or role to the selected inner one");
	}

	protected boolean calculateEnabled() {
		SystemEditPart.BindingPoint point = getSelectedBindingPoint();
		AcmeElement inner = getSelectedInner();
		if (point == null || inner == null)
			return false;
		AcmeRepresentation rep = getRepresentation();
		// Bindings exist only in a bindings map; findBinding and the command cast to it.
		if (rep == null || !(rep.getAbstractionMap() instanceof AcmeBindingsMap))
			return false;
		// The inner element must be of the outer one's kind.
		if ((point._outer instanceof AcmePort) != (inner instanceof AcmePort))
			return false;
		// An outer and inner pair that is already bound is not bound again.
		return findBinding(rep, point._outer, inner) == null;
	}

	/**
	 * @return the representation the diagram's system belongs to, or null
	 */
	private AcmeRepresentation getRepresentation() {
		AcmeSystem system = _editor.getAcmeSystem();
		return system == null ? null : system.getParentRepresentation();
	}

	private SystemEditPart.BindingPoint getSelectedBindingPoint() {
		SystemEditPart.BindingPoint found = null;
		List selection = getSelectedObjects();
		// Exactly two objects must be selected, in either order. If both are binding points, no
		// inner element is found and the action stays disabled.
		if (selection.size() != 2)
			return null;
		for (Iterator i = selection.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof EditPart && ((EditPart) o).getModel() instanceof SystemEditPart.BindingPoint)
				found = (SystemEditPart.BindingPoint) ((EditPart) o).getModel();
		}
		return found;
	}

	private AcmeElement getSelectedInner() {
		AcmeElement found = null;
		List selection = getSelectedObjects();
		if (selection.size() != 2)
			return null;
		for (Iterator i = selection.iterator(); i.hasNext();) {
			Object o = i.next();
			if (!(o instanceof EditPart))
				continue;
			Object model = ((EditPart) o).getModel();
			// The inner port or role must belong to the diagram's own system, as found by its root
			// system.
			if ((model instanceof AcmePort || model instanceof AcmeRole)
					&& Helper.getRootAcmeSystem((AcmeElement) model) == _editor.getAcmeSystem())
				found = (AcmeElement) model;
		}
		return found;
	}

	private static AcmeBinding findBinding(AcmeRepresentation rep, AcmeElement outer, AcmeElement inner) {
		AcmeEnumeration bindings = ((AcmeBindingsMap) rep.getAbstractionMap()).getBindings();
		while (bindings.moreItems()) {
			AcmeBinding b = (AcmeBinding) (Object) bindings.getNextItem();
			// Elements are compared by identity, not by name.
			if (b.getOuter() == outer && b.getInner() == inner)
				return b;
		}
		return null;
	}

	public void run() {
		// The selection may have changed since enablement was last computed, so run checks again.
		if (!calculateEnabled())
			return;
		execute(new CreateBindingCommand(getRepresentation(), getSelectedBindingPoint(), getSelectedInner()));
	}

	/**
	 * Adds the binding to the representation's bindings map and to the binding point shown in the
	 * diagram, so the diagram draws it; undo takes it out of both.
	 */
	private static class CreateBindingCommand extends Command {
		private AcmeRepresentation _rep;
		private SystemEditPart.BindingPoint _point;
		private AcmeBinding _binding;

		CreateBindingCommand(AcmeRepresentation rep, SystemEditPart.BindingPoint point, AcmeElement inner) {
			super("Bind " + point._outer.getName() + " to " + inner.getQualifiedName());
			_rep = rep;
			_point = point;
			// The binding object is made once, so redo adds back the same object that undo
			// removed.
			_binding = new AcmeBinding(point._outer, inner);
		}

		public void execute() {
			((AcmeBindingsMap) _rep.getAbstractionMap()).addBinding(_binding);
			// The check keeps the binding point's list free of duplicates across execute and redo.
			if (!_point._associatedBindings.contains(_binding))
				_point._associatedBindings.add(_binding);
			ValriLorChangeManager.globalChangeManager.onAddBinding(_rep, _binding, this);
		}

		public void undo() {
			((AcmeBindingsMap) _rep.getAbstractionMap()).removeBinding(_binding);
			_point._associatedBindings.remove(_binding);
			ValriLorChangeManager.globalChangeManager.onRemoveBinding(_rep, _binding, this);
		}
	}
}
