package ValriLor.ui.editors.actions;

import ValriLor.model.ModelCompoundCommand;
import ValriLor.model.RepresentationCommand;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.views.parts.AddRepresentationDialog;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.representations.AcmeRepresentation;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Adds a representation (a sub-architecture) to the selected component or connector, or removes
 * representations from it. The request, RepresentationCommand.ADD_REP or REMOVE_REP, is also the
 * id. Adding asks for the name and families of the representation's system with
 * AddRepresentationDialog; removing asks which of the element's representations go. The changes
 * are RepresentationCommands on the design's command stack.
 */
public class RepresentationAction extends SelectionAction {

	private DiagramEditor _editor;
	private String _request;

	public RepresentationAction(String request, DiagramEditor editor) {
		super(editor);
		_editor = editor;
		_request = request;
		setId(request);
		// Any request other than ADD_REP gets the remove text and tool tip.
		if (RepresentationCommand.ADD_REP.equals(request)) {
			setText("Add Representation...");
			setToolTipText("Adds a representation to the selected component or connector");
		} else {
			setText("Remove Representation...");
			setToolTipText("Removes representations of the selected component or connector");
		}
	}

	/**
	 * @return the single selected component or connector, or null
	 */
	protected AcmeElement getSelectedElement() {
		List selection = getSelectedObjects();
		// Representations are managed for exactly one element, so a selection of several objects,
		// or of a non-edit-part, disables both requests.
		if (selection.size() != 1 || !(selection.get(0) instanceof EditPart))
			return null;
		Object model = ((EditPart) selection.get(0)).getModel();
		if (model instanceof AcmeComponent || model instanceof AcmeConnector)
			return (AcmeElement) model;
		return null;
	}

	/**
	 * Adding needs a selected component or connector; removing needs one with representations.
	 */
	protected boolean calculateEnabled() {
		AcmeElement element = getSelectedElement();
		if (element == null)
			return false;
		if (RepresentationCommand.REMOVE_REP.equals(_request))
			return element.getRepresentations().getSize() > 0;
		return true;
	}

	public void run() {
		AcmeElement element = getSelectedElement();
		if (element == null)
			return;
		if (RepresentationCommand.ADD_REP.equals(_request)) {
			AddRepresentationDialog dialog = new AddRepresentationDialog(_editor.getSite().getShell(), element);
			// Cancel, or OK without a representation, adds nothing.
			if (dialog.open() != Window.OK || dialog.getRepresentation() == null)
				return;
			execute(new RepresentationCommand(_request, element, dialog.getRepresentation(), _editor));
		} else {
			// The dialog's elements are all AcmeRepresentation, which the label provider's cast
			// relies on.
			List reps = Helper.convertAcmeEnumerationToList(element.getRepresentations());
			ElementListSelectionDialog dialog = new ElementListSelectionDialog(_editor.getSite().getShell(),
					new LabelProvider() {
						public String getText(Object o) {
							return ((AcmeRepresentation) o).getName();
						}
					});
			dialog.setTitle("Remove Representation");
			dialog.setMessage("Representations of " + element.getName() + " to remove:");
			dialog.setMultipleSelection(true);
			dialog.setElements(reps.toArray());
			// OK with nothing chosen does nothing, so an empty compound command never reaches the
			// stack.
			if (dialog.open() != Window.OK || dialog.getResult() == null || dialog.getResult().length == 0)
				return;
			Object[] selected = dialog.getResult();
			// There is one RepresentationCommand per chosen representation in a single compound,
			// so one undo brings all of them back.
			ModelCompoundCommand command = new ModelCompoundCommand("Remove representations");
			for (int i = 0; i < selected.length; i++)
				command.add(new RepresentationCommand(_request, element, (AcmeRepresentation) selected[i], _editor));
			execute(command);
		}
	}
}
