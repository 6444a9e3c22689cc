package ValriLor.ui.editors.actions;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.util.Debug;
import ValriLor.util.ValriLorChangeManager;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmePort;
import peltaZa.properties.AcmeProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;

/**
 * Gives the ports of the selected components (or of the components of the selected ports) back
 * to the automatic port placement: the positions set by dragging (vis-x, vis-y) and the order set
 * with AdjustPortAlignmentAction (vis-order) are dropped. Undo gives them back.
 */
public class ResetPortAlignmentAction extends SelectionAction {

	/** The port properties that hold a hand-made placement */
	private static final String[] PLACEMENT = { "vis-x", "vis-y", "vis-order" };

	private DiagramEditor _editor;

	public ResetPortAlignmentAction(DiagramEditor editor, String id) {
		super(editor);
		_editor = editor;
		setId(id);
		setText("Reset Port Alignment");
		setToolTipText("Places the ports of the selected components by the placement rules again");
	}

	/**
	 * @return the selected components and the components of the selected ports, each once, that
	 * have a port with a hand-made placement
	 */
	protected List getComponents() {
		List comps = new ArrayList();
		for (Iterator i = getSelectedObjects().iterator(); i.hasNext();) {
			Object o = i.next();
			if (!(o instanceof EditPart))
				continue;
			Object model = ((EditPart) o).getModel();
			// A selected port stands for its component. A port whose parent is not a component is
			// dropped.
			if (model instanceof AcmePort && ((AcmePort) model).getParent() instanceof AcmeComponent)
				model = ((AcmePort) model).getParent();
			// contains keeps a component once even when it and several of its ports are selected.
			// A component without any placement is left out, so the action is disabled when a
			// reset would change nothing.
			if (model instanceof AcmeComponent && !comps.contains(model) && hasPlacement((AcmeComponent) model))
				comps.add(model);
		}
		return comps;
	}

	/**
	 * This returns true at the first port that has any of the placement properties.
	 */
	private static boolean hasPlacement(AcmeComponent comp) {
		AcmeEnumeration ports = comp.getPorts();
		while (ports.moreItems()) {
			AcmePort port = (AcmePort) ports.getNextItem();
			for (int j = 0; j < PLACEMENT.length; j++)
				if (port.getProperty(PLACEMENT[j]) != null)
					return true;
		}
		return false;
	}

	protected boolean calculateEnabled() {
		return !getComponents().isEmpty();
	}

	public void run() {
		List comps = getComponents();
		if (!comps.isEmpty())
			execute(new ResetPortsCommand(comps));
	}

	/**
	 * Removes the placement properties of every port of the components, keeping them (port,
	 * property) for undo, and has the components lay out their ports again.
	 */
	private class ResetPortsCommand extends Command {
		private List _comps;
		private List _ports = new ArrayList();
		private List _properties = new ArrayList();

		ResetPortsCommand(List comps) {
			super("Reset Port Alignment");
			_comps = comps;
		}

		public void execute() {
			ValriLorChangeManager cMgr = ValriLorChangeManager.globalChangeManager;
			// The lists are cleared so that a redo after undo does not record the same removals
			// twice.
			_ports.clear();
			_properties.clear();
			for (Iterator i = _comps.iterator(); i.hasNext();) {
				AcmeComponent comp = (AcmeComponent) i.next();
				AcmeEnumeration ports = comp.getPorts();
				while (ports.moreItems()) {
					AcmePort port = (AcmePort) ports.getNextItem();
					for (int j = 0; j < PLACEMENT.length; j++) {
						AcmeProperty p = port.getProperty(PLACEMENT[j]);
						if (p == null)
							continue;
						port.removeProperty(p);
						// _ports and _properties are parallel: entry i of one belongs with entry i
						// of the other. A port with two placement properties appears twice.
						_ports.add(port);
						_properties.add(p);
						cMgr.onRemoveProperty(port, p, this);
					}
				}
				// Each component is realigned only after all of its ports have been stripped.
				cMgr.onAlignPorts(comp, this);
			}
		}

		public void undo() {
			ValriLorChangeManager cMgr = ValriLorChangeManager.globalChangeManager;
			for (int i = 0; i < _ports.size(); i++) {
				AcmePort port = (AcmePort) _ports.get(i);
				AcmeProperty p = (AcmeProperty) _properties.get(i);
				// A placement made after the reset (e.g. the automatic vis-order) gives way to the
				// old one.
				if (port.getProperty(p.getName()) != null)
					port.removeProperty(p.getName());
				try {
					port.addProperty(p);
					cMgr.onAddProperty(port, p, this);
				} catch (AcmeIllegalNameException e) {
					// A property the port rejects is logged and skipped, and the rest are still
					// restored.
					Debug.errorln(e);
				}
			}
			// The components are realigned only after every property is back, so the layout sees
			// the old placement.
			for (Iterator i = _comps.iterator(); i.hasNext();)
				cMgr.onAlignPorts((AcmeComponent) i.next(), this);
			EditPart root = _editor.getRootEditPart();
			if (root != null)
				root.refresh();
		}
	}
}
