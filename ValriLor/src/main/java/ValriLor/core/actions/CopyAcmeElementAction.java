package ValriLor.core.actions;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.util.Debug;
import ValriLor.util.Helper;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Copies the selected diagram elements to the clipboard as Armani text, in the form that
 * PasteElementCommand reads: the line "AcmeElement", then a design holding the system
 * "ClippedSystem". Selected components and connectors are copied with their ports and roles,
 * together with the attachments between them. Ports (roles) selected without their component
 * (connector) are copied inside a copy of that component (connector) without its other ports
 * (roles), so a paste onto a component (connector) takes just them.
 */
public class CopyAcmeElementAction extends SelectionAction {

	/** The first line of the clipboard text, which tells PasteElementCommand the text is ours */
	public static final String CLIPBOARD_TAG = "AcmeElement";
	/** The name of the system the copied elements are put in */
	public static final String CLIPPED_SYSTEM = "ClippedSystem";

	private DiagramEditor _editor;

	public CopyAcmeElementAction(DiagramEditor editor) {
		super(editor);
		_editor = editor;
		// The id has to stay "copy", the value of ActionFactory.COPY.getId(), so that the global
		// Copy key declared by DiagramActionBarContributor reaches this action.
		setId("copy");
		setText("Copy");
		setToolTipText("Copy the selected elements");
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
	}

	/**
	 * Enabled when at least one component, connector, port or role is selected.
	 */
	protected boolean calculateEnabled() {
		// SelectionAction calls this again on every selection change, so the action is disabled
		// when only the system or other parts are selected.
		return !getSelectedElements().isEmpty();
	}

	/**
	 * @return the selected components, connectors, ports and roles, in selection order
	 */
	protected List getSelectedElements() {
		List elements = new ArrayList();
		Iterator i = getSelectedObjects().iterator();
		while (i.hasNext()) {
			Object o = i.next();
			if (!(o instanceof EditPart))
				continue;
			Object model = ((EditPart) o).getModel();
			if (model instanceof AcmeComponent || model instanceof AcmeConnector
					|| model instanceof AcmePort || model instanceof AcmeRole)
				elements.add(model);
		}
		return elements;
	}

	public void run() {
		List elements = getSelectedElements();
		if (elements.isEmpty())
			return;
		try {
			String text = CLIPBOARD_TAG + "\n" + buildClipText(elements);
			Display display = _editor.getSite().getShell().getDisplay();
			// The Clipboard object is only an access handle. Disposing it leaves the text on the
			// system clipboard.
			Clipboard clipboard = new Clipboard(display);
			try {
				clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
			} finally {
				clipboard.dispose();
			}
			// The paste action reads the clipboard when it computes its enablement.
			IAction paste = _editor.getActionRegistry().getAction("paste");
			// The instanceof test also covers the case where no paste action is registered.
			if (paste instanceof UpdateAction)
				((UpdateAction) paste).update();
		} catch (AcmeException e) {
			Debug.errorln(e);
		} catch (IOException e) {
			Debug.errorln(e);
		}
	}

	/**
	 * Builds the system ClippedSystem from copies of the elements and exports it as Armani.
	 * Declared and instantiated types are written by name; the paste resolves them in its target.
	 */
	protected String buildClipText(List elements) throws AcmeException, IOException {
		AcmeSystem clipped = new AcmeSystem(CLIPPED_SYSTEM);
		AcmeSystem source = null;

		// Whole components and connectors first, so loose ports and roles can see whether their
		// parent is copied already.
		List whole = new ArrayList();
		for (Iterator i = elements.iterator(); i.hasNext();) {
			AcmeElement el = (AcmeElement) i.next();
			if (el instanceof AcmeComponent) {
				// Copies keep their element names, and the loops below and copyAttachments find
				// the copies by those names.
				clipped.addComponent((AcmeComponent) el.copy());
				whole.add(el);
			} else if (el instanceof AcmeConnector) {
				clipped.addConnector((AcmeConnector) el.copy());
				whole.add(el);
			}
			// Attachments are copied only from the root system of the first selected element.
			if (source == null)
				source = Helper.getRootAcmeSystem(el);
		}

		for (Iterator i = elements.iterator(); i.hasNext();) {
			AcmeElement el = (AcmeElement) i.next();
			AcmeElement parent = el.getParent();
			// A port or role whose parent was copied whole is skipped, because the whole copy
			// already contains it.
			if (!(el instanceof AcmePort || el instanceof AcmeRole) || whole.contains(parent))
				continue;
			if (el instanceof AcmePort) {
				// The holder is looked up by name, so several loose ports of one component end up
				// in the same holder.
				AcmeComponent holder = clipped.getComponent(parent.getName());
				if (holder == null) {
					holder = new AcmeComponent(parent.getName());
					clipped.addComponent(holder);
				}
				holder.addPort((AcmePort) el.copy());
			} else {
				AcmeConnector holder = clipped.getConnector(parent.getName());
				if (holder == null) {
					holder = new AcmeConnector(parent.getName());
					clipped.addConnector(holder);
				}
				holder.addRole((AcmeRole) el.copy());
			}
		}

		if (source != null)
			copyAttachments(source, clipped);

		AcmeOutputStream aos = new AcmeOutputStream();
		clipped.exportArmani(aos);
		aos.close();
		return aos.toString();
	}

	/**
	 * Copies each attachment of the source system whose port and role both have a copy in the
	 * clipped system.
	 */
	private void copyAttachments(AcmeSystem source, AcmeSystem clipped) throws AcmeIllegalNameException {
		AcmeEnumeration atts = source.getAttachments();
		while (atts.moreItems()) {
			AcmeAttachment att = (AcmeAttachment) (Object) atts.getNextItem();
			AcmePort port = att.getPort();
			AcmeRole role = att.getRole();
			// Attachments with a missing end, or with an end that has no parent, are skipped.
			if (port == null || role == null || port.getParent() == null || role.getParent() == null)
				continue;
			AcmeComponent comp = clipped.getComponent(port.getParent().getName());
			AcmeConnector conn = clipped.getConnector(role.getParent().getName());
			if (comp == null || conn == null)
				continue;
			AcmePort portCopy = comp.getPort(port.getName());
			AcmeRole roleCopy = conn.getRole(role.getName());
			// Both ends need copies. A copied component attached to a connector that was not
			// selected therefore loses that attachment.
			if (portCopy != null && roleCopy != null)
				clipped.addAttachment(portCopy, roleCopy);
		}
	}
}
