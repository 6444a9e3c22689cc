package ValriLor.core.actions;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.diagram.actions.PasteElementCommand;

import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Pastes the elements that CopyAcmeElementAction put on the clipboard into the selected host:
 * the system (nothing or the system selected), a component (ports) or a connector (roles). A
 * selected port or role stands for its component or connector. The work is done by
 * PasteElementCommand on the design's command stack.
 */
public class PasteAcmeElementAction extends SelectionAction {

	private DiagramEditor _editor;

	public PasteAcmeElementAction(DiagramEditor editor) {
		super(editor);
		_editor = editor;
		setId("paste");
		setText("Paste");
		setToolTipText("Paste the copied elements");
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
		setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
	}

	/**
	 * Enabled when there is a host and the clipboard holds text written by the copy action.
	 */
	protected boolean calculateEnabled() {
		// Each recalculation opens and disposes a system clipboard.
		return getHostEditPart() != null && clipboardHoldsElements();
	}

	/**
	 * Reads the clipboard text without keeping the clipboard open.
	 */
	private boolean clipboardHoldsElements() {
		// Before the editor has a site there is no shell to reach the display, so the clipboard
		// counts as empty.
		if (_editor.getSite() == null)
			return false;
		Clipboard clipboard = new Clipboard(_editor.getSite().getShell().getDisplay());
		try {
			Object text = clipboard.getContents(TextTransfer.getInstance());
			// The tag must be followed by a newline, so text that only starts with the tag's
			// characters is not taken for copied elements.
			return text instanceof String
				&& ((String) text).startsWith(CopyAcmeElementAction.CLIPBOARD_TAG + "\n");
		} finally {
			// A clipboard holds native resources and is disposed even when getContents throws.
			clipboard.dispose();
		}
	}

	/**
	 * @return the edit part to paste into: the selected system, component or connector, the
	 * component or connector of a selected port or role, or else the diagram's system
	 */
	protected EditPart getHostEditPart() {
		GraphicalViewer viewer = _editor.getGraphicalViewer();
		if (viewer == null)
			return null;
		List selection = getSelectedObjects();
		// An empty or multiple selection falls back to the diagram's system.
		if (selection.size() == 1 && selection.get(0) instanceof EditPart) {
			EditPart part = (EditPart) selection.get(0);
			Object model = part.getModel();
			if (model instanceof AcmeSystem || model instanceof AcmeComponent || model instanceof AcmeConnector)
				return part;
			if (model instanceof AcmePort || model instanceof AcmeRole) {
				// The parent is looked up by its model in the registry. With no edit part for it,
				// the paste goes to the system.
				Object parent = viewer.getEditPartRegistry().get(((AcmeElement) model).getParent());
				if (parent instanceof EditPart)
					return (EditPart) parent;
			}
		}
		// This is null when the viewer shows no contents, and then run does nothing.
		return viewer.getContents();
	}

	public void run() {
		EditPart host = getHostEditPart();
		if (host == null)
			return;
		Command command = new PasteElementCommand(host);
		// When the command cannot execute, nothing is pasted and nothing goes on the command
		// stack.
		if (command.canExecute())
			execute(command);
	}
}
