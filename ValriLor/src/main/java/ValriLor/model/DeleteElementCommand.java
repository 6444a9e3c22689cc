/*
 * Removes one model element (a component, connector, port, role or binding) as an undoable
 * command, and announces the removal through the global change manager. primExecute takes the
 * parent from the element itself, not from the constructor. Before removing, it records the
 * attachments of the element's ports or roles so undo can put them back. Undo re-adds the child to
 * that parent, announces it, then restores and forgets the recorded attachments. Failures are
 * printed rather than stored in errorReason.
 */
package ValriLor.model;

import ValriLor.util.ValriLorChangeManager;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;
import peltaZa.representations.AcmeBinding;
import peltaZa.representations.AcmeBindingsMap;
import peltaZa.representations.AcmeRepresentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;

public class DeleteElementCommand extends ModelCommand {
	
	/**
	 * Overwritten by primExecute with the child's actual parent (a system, component or
	 * connector); undo relies on this value. A binding leaves it unchanged.
	 */
	private AcmeElement parent;
	private AcmeElement child;
	private Object announcer;
	
	// attachments removed along with a component, connector, port or role,
	// so that undo can restore them
	private List deletedAttachments = new ArrayList();

	// the representation a deleted binding came from (removal clears the binding's own link)
	private AcmeRepresentation bindingRep;


	public DeleteElementCommand() {
		super("Delete");
	}

	/**
	 * Creates a command for the diagram of the given edit part, which is the announcer (the
	 * diagram ignores only its viewer's own changes, so it removes the element's figure). The
	 * caller sets the child; the parent is found when the command runs.
	 */
	public DeleteElementCommand(EditPart editPart) {
		super("Delete");
		this.announcer = editPart;
	}
	/**
	 * Creates a DeleteElementCommand to delete a child from its parent.
	 * @param parent the parent of the element to be deleted.
	 * @param child the AcmeElement to be deleted
	 */
	public DeleteElementCommand(AcmeElement parent, AcmeElement child, Object announcer) {
		super("Delete");
		this.parent = parent;
		this.child = child;

		this.announcer = announcer;
	}

	public boolean canExecute() {
		return super.canExecute();
	}

	public boolean canUndo() {
		return super.canUndo();
	}
	public void execute() {
		setLabel("Delete " + child.getName());
		primExecute();
	}
	public void undo() {
		try {
			//both connectors and components are children of systems
			AcmeSystem parentSystem = null;
			
			if (child instanceof AcmeComponent) {
				parentSystem = (AcmeSystem) parent;
				((AcmeSystem) parent).addComponent((AcmeComponent) child);
				ValriLorChangeManager.globalChangeManager.
					onAddComponent((AcmeSystem) parent, (AcmeComponent) child, announcer);
			}
			
			else if (child instanceof AcmeConnector) {
				parentSystem = (AcmeSystem) parent;
				((AcmeSystem) parent).addConnector((AcmeConnector) child);
				ValriLorChangeManager.globalChangeManager.
						onAddConnector((AcmeSystem) parent, (AcmeConnector) child, announcer);
			}
			
			else if (child instanceof AcmePort) {
				// Ports and roles belong to a system through their component or connector, so that
				// system is the one their attachments return to.
				parentSystem = (AcmeSystem) parent.getParent();
				((AcmeComponent) parent).addPort((AcmePort) child);
				ValriLorChangeManager.globalChangeManager.onAddPort((AcmeComponent) parent, (AcmePort) child, announcer);
				}
			
			else if (child instanceof AcmeRole) {
				parentSystem = (AcmeSystem) parent.getParent();
				((AcmeConnector) parent).addRole((AcmeRole) child);
				ValriLorChangeManager.globalChangeManager.onAddRole((AcmeConnector) parent, (AcmeRole) child, announcer);
				}
			
			else if (child instanceof AcmeBinding) {
				((AcmeBindingsMap)bindingRep.getAbstractionMap()).addBinding((AcmeBinding) child);
				// Bindings go back into the map of the representation recorded in primExecute;
				// parentSystem stays null, so no attachments are restored.
				ValriLorChangeManager.globalChangeManager.onAddBinding(bindingRep, (AcmeBinding) child, announcer);
			}
			
			// Attachments are restored after the element itself, then cleared so the list holds
			// only what the next execute records.
			if (parentSystem != null) {
				for (Iterator it = deletedAttachments.iterator(); it.hasNext(); ) {
					AcmeAttachment att = (AcmeAttachment)it.next();
					parentSystem.addAttachment(att);
					ValriLorChangeManager.globalChangeManager.onAddAttachment(parentSystem, att, announcer);
				}
				deletedAttachments.clear();
			}
			
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * @see org.eclipse.gef.commands.Command#getDescription()
	 */
	public String getDescription() {
		
		try {
			String name = child.getName();
			System.out.println(name);
			return "Delete " + name;
		}
		catch (Exception e) {
			e.printStackTrace();
			return "Delete";
		}
		
	}
	
	/**
	 * Collects the system's attachments of ports or roles and appends them to deletedAttachments.
	 * The leaves are the element itself for a port or role, every port of a component, or every
	 * role of a connector. It removes nothing itself, and a component without ports adds nothing.
	 */
	private void deleteAttachments(AcmeElement el, AcmeSystem sys) {
		List leafElements = new ArrayList();
		if (el instanceof AcmeRole || el instanceof AcmePort) leafElements.add(el);
		else if (el instanceof AcmeComponent) {
			AcmeEnumeration ports = ((AcmeComponent)el).getPorts();
			while (ports.moreItems()) leafElements.add(ports.getNextItem());
		}
		else if (el instanceof AcmeConnector) {
			AcmeEnumeration roles = ((AcmeConnector)el).getRoles();
			while (roles.moreItems()) leafElements.add(roles.getNextItem());
		}
		
		Iterator elementIt = leafElements.iterator();
		AcmeEnumeration attachments = new AcmeEnumeration();
		while (elementIt.hasNext()) {
			Object element = elementIt.next();
			AcmeEnumeration atts;
			if (element instanceof AcmeRole) {
				atts = sys.getAttachments((AcmeRole)element);
				attachments.concatenate(atts);
			}
			else if (element instanceof AcmePort) {
				atts = sys.getAttachments((AcmePort)element);
				attachments.concatenate(atts);
			}
		}
		
		while (attachments.moreItems()) {
			deletedAttachments.add(attachments.getNextItem());
		}
	}

	protected void primExecute() {
		try {
			if(child instanceof AcmeComponent) {
				AcmeSystem sys = (AcmeSystem)child.getParent();
				// Attachments are recorded before the component is removed from its system.
				deleteAttachments(child, sys);
				parent = sys;
				sys.removeComponent((AcmeComponent) child);
				ValriLorChangeManager.globalChangeManager.onRemoveComponent(sys, (AcmeComponent) child, announcer);
				
			}
			else if(child instanceof AcmeConnector) {
				AcmeSystem sys = (AcmeSystem)child.getParent();
				deleteAttachments(child, sys);
				parent = sys;
				sys.removeConnector((AcmeConnector) child);
				ValriLorChangeManager.globalChangeManager.onRemoveConnector(sys, (AcmeConnector) child, announcer);
			}
			else if (child instanceof AcmePort) {
				AcmeComponent comp = (AcmeComponent)child.getParent();
				deleteAttachments(child, (AcmeSystem)comp.getParent());
				comp.removePort((AcmePort)child);
				ValriLorChangeManager.globalChangeManager.onRemovePort(comp, (AcmePort) child, announcer);
				parent = comp;
			}
			else if (child instanceof AcmeRole) {
				// A role already detached from any connector is left alone: nothing is removed,
				// announced or recorded, and parent keeps its value.
				if (((AcmeRole) child).getParent() == null) return;
				
				AcmeConnector conn = (AcmeConnector)child.getParent();
				AcmeSystem sys = (AcmeSystem)conn.getParent();
				deleteAttachments(child, sys);
				conn.removeRole((AcmeRole) child);
				ValriLorChangeManager.globalChangeManager.onRemoveRole(conn, (AcmeRole) child, announcer);
				parent = conn;
			} else if (child instanceof AcmeBinding) {
				AcmeBinding binding = (AcmeBinding)child;
				// Stored for undo, which puts the binding back into this representation's map.
				AcmeRepresentation parentRep = binding.getParentRep();
				bindingRep = parentRep;
				AcmeBindingsMap bm = (AcmeBindingsMap)parentRep.getAbstractionMap();
				bm.removeBinding(binding);
				ValriLorChangeManager.globalChangeManager.onRemoveBinding(parentRep, binding, announcer);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	public void setChild(AcmeElement child) {
		this.child = child;
	}
}
