package ValriLor.ui.editors.actions;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.diagram.parts.AttachmentEditPart;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;

import peltaZa.elements.AcmeElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.DeleteAction;

/**
 * Deletes the selected diagram elements (id "delete", bound to the DEL key). The system itself
 * and attachments are not deleted, and a port or role whose component or connector is deleted
 * along with it is left to that deletion, so undo does not restore it twice.
 */
public class DiagramDeleteAction extends DeleteAction {

	public DiagramDeleteAction(DiagramEditor editor) {
		super(editor);
	}

	public Command createDeleteCommand(List objects) {
		// This pass collects every selected model except the system, attachments included, so the
		// next pass can tell whose parent is being deleted too.
		List models = new ArrayList();
		for (Iterator i = objects.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof EditPart && !(o instanceof SystemEditPart))
				models.add(((EditPart) o).getModel());
		}
		List parts = new ArrayList();
		for (Iterator i = objects.iterator(); i.hasNext();) {
			Object o = i.next();
			if (!(o instanceof EditPart) || o instanceof SystemEditPart || o instanceof AttachmentEditPart)
				continue;
			Object model = ((EditPart) o).getModel();
			// Only the direct parent is checked.
			if (model instanceof AcmeElement && models.contains(((AcmeElement) model).getParent()))
				continue;
			parts.add(o);
		}
		// With nothing left to delete, no command is made.
		if (parts.isEmpty())
			return null;
		return super.createDeleteCommand(parts);
	}
}
