package ValriLor.ui.editors.actions;

import ValriLor.model.AdjustPortAlignmentCommand;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.util.IMenuBuilder;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmePort;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

/**
 * Changes the order of the ports along a component's border, which the automatic port placement
 * follows. With one port selected, its submenu moves it up, down, left or right, i.e. swaps it
 * with the nearest port of the same component on that side of it; with two ports of one component
 * selected, it swaps them. Each change is an AdjustPortAlignmentCommand.
 */
public class AdjustPortAlignmentAction extends SelectionAction implements IMenuBuilder {

	/**
	 * MOVES and MOVE_LABELS are parallel: the label at index i names the move at index i. The
	 * order also fixes which move run() picks first: up, then down, left, right.
	 */
	private static final String[] MOVES = { AdjustPortAlignmentCommand.MOVEUP, AdjustPortAlignmentCommand.MOVEDOWN,
			AdjustPortAlignmentCommand.MOVELEFT, AdjustPortAlignmentCommand.MOVERIGHT };
	private static final String[] MOVE_LABELS = { "Move Up", "Move Down", "Move Left", "Move Right" };

	private DiagramEditor _editor;

	public AdjustPortAlignmentAction(DiagramEditor editor, String id) {
		super(editor);
		_editor = editor;
		setId(id);
		setText("Adjust Port Alignment");
		setToolTipText("Moves the selected port along its component's border, or swaps two ports");
	}

	/**
	 * @return the selected ports, or null unless one or two ports of the same component are
	 * selected
	 */
	protected AcmePort[] getSelectedPorts() {
		List selection = getSelectedObjects();
		if (selection.size() < 1 || selection.size() > 2)
			return null;
		AcmePort[] ports = new AcmePort[selection.size()];
		for (int i = 0; i < ports.length; i++) {
			Object o = selection.get(i);
			if (!(o instanceof EditPart) || !(((EditPart) o).getModel() instanceof AcmePort))
				return null;
			ports[i] = (AcmePort) ((EditPart) o).getModel();
			// Every port must sit on a component, and on the same one as ports[0]. For i == 0 the
			// second test compares the port with itself and always passes.
			if (!(ports[i].getParent() instanceof AcmeComponent) || ports[i].getParent() != ports[0].getParent())
				return null;
		}
		return ports;
	}

	protected boolean calculateEnabled() {
		AcmePort[] ports = getSelectedPorts();
		if (ports == null)
			return false;
		if (ports.length == 2)
			return true;
		// With a single port the action is enabled only when some direction has a neighbour, so
		// the submenu it builds is never empty.
		for (int i = 0; i < MOVES.length; i++)
			if (findNeighbour(ports[0], MOVES[i]) != null)
				return true;
		return false;
	}

	/**
	 * The nearest port of the same component that lies in the given direction from the port and
	 * in its row (for left/right) or column (for up/down), going by the ports' figures.
	 */
	protected AcmePort findNeighbour(AcmePort port, String move) {
		Point p = getCenter(port);
		if (p == null)
			return null;
		Rectangle own = _editor.getFigure(port).getBounds();
		// The sideways tolerance is half the larger side of the port's own figure, never below 3.
		// A 10x6 figure gives 5; a 4x4 figure gives 3.
		int tolerance = Math.max(3, Math.max(own.width, own.height) / 2);
		boolean vertical = AdjustPortAlignmentCommand.MOVEUP.equals(move) || AdjustPortAlignmentCommand.MOVEDOWN.equals(move);
		int sign = (AdjustPortAlignmentCommand.MOVEUP.equals(move) || AdjustPortAlignmentCommand.MOVELEFT.equals(move)) ? -1 : 1;

		AcmePort best = null;
		int bestDistance = Integer.MAX_VALUE;
		AcmeEnumeration ports = ((AcmeComponent) port.getParent()).getPorts();
		while (ports.moreItems()) {
			AcmePort other = (AcmePort) ports.getNextItem();
			// The port itself and ports without a figure are never candidates.
			Point q = other == port ? null : getCenter(other);
			if (q == null)
				continue;
			int across = vertical ? Math.abs(q.x - p.x) : Math.abs(q.y - p.y);
			// This is the signed distance in the move's direction, positive only on that side.
			// Moving up (sign -1) from y=40 to a port at y=20 gives 20.
			int along = vertical ? (q.y - p.y) * sign : (q.x - p.x) * sign;
			if (across <= tolerance && along > 0 && along < bestDistance) {
				best = other;
				bestDistance = along;
			}
		}
		return best;
	}

	private Point getCenter(AcmePort port) {
		IFigure figure = _editor.getFigure(port);
		return figure == null ? null : figure.getBounds().getCenter();
	}

	private Command createCommand(String type, AcmePort port, AcmePort other) {
		// The command gets the ports by name, not as objects.
		return new AdjustPortAlignmentCommand(type, (AcmeComponent) port.getParent(), port.getName(), other.getName(), this);
	}

	public IMenuManager buildMenu() {
		MenuManager manager = new MenuManager(getText());
		AcmePort[] ports = getSelectedPorts();
		if (ports == null)
			return manager;
		if (ports.length == 2) {
			manager.add(new AdjustAction("Swap Ports", createCommand(AdjustPortAlignmentCommand.SWAP, ports[0], ports[1])));
			return manager;
		}
		for (int i = 0; i < MOVES.length; i++) {
			AcmePort other = findNeighbour(ports[0], MOVES[i]);
			if (other != null)
				manager.add(new AdjustAction(MOVE_LABELS[i], createCommand(MOVES[i], ports[0], other)));
		}
		return manager;
	}

	/**
	 * Run directly (not through its submenu), the action swaps two selected ports, or makes the
	 * first move available for a single port.
	 */
	public void run() {
		IMenuManager menu = buildMenu();
		// The first item is "Swap Ports" for two ports, or else the first available move in MOVES
		// order.
		if (menu.getItems().length > 0 && menu.getItems()[0] instanceof ActionContributionItem)
			((ActionContributionItem) menu.getItems()[0]).getAction().run();
	}

	/**
	 * A submenu entry: runs its command on the design's command stack.
	 */
	private class AdjustAction extends Action {
		private Command _command;

		AdjustAction(String label, Command command) {
			super(label);
			_command = command;
		}

		public void run() {
			execute(_command);
		}
	}
}
