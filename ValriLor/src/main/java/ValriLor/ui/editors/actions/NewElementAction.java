package ValriLor.ui.editors.actions;

import ValriLor.model.CreateElementCommand;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.diagram.figures.AcmeVisElement;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.views.parts.NewElementDialog;
import ValriLor.util.ImageManager;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.filters.AcmeObjectFilter;
import peltaZa.core.filters.ComponentTypeEnumFilter;
import peltaZa.core.filters.ConnectorTypeEnumFilter;
import peltaZa.core.filters.PortTypeEnumFilter;
import peltaZa.core.filters.RoleTypeEnumFilter;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Control;

/**
 * Creates a new component, connector, port or role in the diagram. The label given to the
 * constructor ("New Component", "New Connector", "New Port" or "New Role") is also the id and
 * decides the kind. The name and types are asked with NewElementDialog; the element is added by a
 * CreateElementCommand on the design's command stack.
 *
 * Components and connectors go into the diagram's system (nothing or the system selected) at the
 * point where the context menu was opened; a port goes on the selected component, a role on the
 * selected connector.
 */
public class NewElementAction extends SelectionAction {

	/**
	 * Each of these strings is at once the label, the action id and the kind.
	 * EditorContextMenuProvider finds the actions by them.
	 */
	public static final String NEW_COMPONENT = "New Component";
	public static final String NEW_CONNECTOR = "New Connector";
	public static final String NEW_PORT = "New Port";
	public static final String NEW_ROLE = "New Role";

	private DiagramEditor _editor;
	private String _kind;
	/** The point, in viewer control coordinates, where the context menu was opened (or null) */
	private org.eclipse.swt.graphics.Point _menuLocation;

	public NewElementAction(DiagramEditor editor, String label) {
		super(editor);
		_editor = editor;
		_kind = label;
		setId(label);
		setText(label);
		if (NEW_COMPONENT.equals(label)) {
			setToolTipText("Creates a new component in the system");
			setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_COMP"));
		} else if (NEW_CONNECTOR.equals(label)) {
			setToolTipText("Creates a new connector in the system");
			setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_CONN"));
		} else if (NEW_PORT.equals(label)) {
			setToolTipText("Creates a new port in the selected component");
			setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_PORT"));
		} else if (NEW_ROLE.equals(label)) {
			setToolTipText("Creates a new role in the selected connector");
			setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_ROLE"));
		}
	}

	/**
	 * Records where the context menu was opened, so a new component or connector is put there.
	 * @param controlLocation a point in the coordinates of the viewer's control, or null
	 */
	public void setMenuLocation(org.eclipse.swt.graphics.Point controlLocation) {
		_menuLocation = controlLocation;
	}

	protected boolean calculateEnabled() {
		if (_editor.getAcmeSystem() == null)
			return false;
		// A component or connector can be made with an empty selection or with the system
		// selected.
		if (NEW_COMPONENT.equals(_kind) || NEW_CONNECTOR.equals(_kind))
			return getSelectedModel() == null || getSelectedModel() instanceof AcmeSystem;
		if (NEW_PORT.equals(_kind))
			return getSelectedModel() instanceof AcmeComponent;
		if (NEW_ROLE.equals(_kind))
			return getSelectedModel() instanceof AcmeConnector;
		return false;
	}

	/**
	 * @return the model of the single selected edit part, or null when not exactly one is selected
	 */
	protected Object getSelectedModel() {
		List selection = getSelectedObjects();
		// A selection of more than one object yields null, which disables ports and roles.
		if (selection.size() == 1 && selection.get(0) instanceof EditPart)
			return ((EditPart) selection.get(0)).getModel();
		return null;
	}

	public void run() {
		AcmeSystem system = _editor.getAcmeSystem();
		AcmeElement parent;
		Class clazz;
		AcmeObjectFilter filter;
		Point location;
		if (NEW_COMPONENT.equals(_kind) || NEW_CONNECTOR.equals(_kind)) {
			parent = system;
			boolean comp = NEW_COMPONENT.equals(_kind);
			clazz = comp ? AcmeComponent.class : AcmeConnector.class;
			filter = comp ? (AcmeObjectFilter) new ComponentTypeEnumFilter() : new ConnectorTypeEnumFilter();
			location = getDiagramLocation();
		} else if (NEW_PORT.equals(_kind) && getSelectedModel() instanceof AcmeComponent) {
			parent = (AcmeComponent) getSelectedModel();
			clazz = AcmePort.class;
			filter = new PortTypeEnumFilter();
			location = getPortLocation(parent);
		} else if (NEW_ROLE.equals(_kind) && getSelectedModel() instanceof AcmeConnector) {
			parent = (AcmeConnector) getSelectedModel();
			clazz = AcmeRole.class;
			filter = new RoleTypeEnumFilter();
			// CreateElementCommand puts the role beside this point.
			location = SystemView.getLocation(parent, true);
		} else
			return;

		// Only the parent's available types of the element's kind are offered.
		AcmeEnumeration types = parent.getAvailableTypes().castToAcmeSetVector().enumerate(filter);
		NewElementDialog dialog = new NewElementDialog(_editor.getSite().getShell(), types, clazz);
		// Cancelling the dialog, or getting no element from it, creates nothing.
		if (dialog.open() != Window.OK || dialog.getNewElement() == null)
			return;

		CreateElementCommand command = new CreateElementCommand(parent, dialog.getNewElement(), location, this);
		command.setSystem(system);
		command.setSystemView(_editor.getSystemView());
		// Only a component's figure is passed on, and only when it is an AcmeVisElement.
		if (parent instanceof AcmeComponent) {
			IFigure figure = _editor.getFigure(parent);
			if (figure instanceof AcmeVisElement)
				command.setParentVis((AcmeVisElement) figure);
		}
		execute(command);
	}

	/**
	 * A new port goes at the menu point when that lies on the component's figure, else in the
	 * middle of the component's right border; CreateElementCommand moves it onto the nearest
	 * border.
	 */
	private Point getPortLocation(AcmeElement component) {
		IFigure figure = _editor.getFigure(component);
		// Without a figure, the location comes from SystemView.getLocation instead.
		if (figure == null)
			return SystemView.getLocation(component, true);
		Rectangle bounds = figure.getBounds();
		Point p = getDiagramLocation();
		// p is never null, because without a menu point it is the middle of the visible area. The
		// null test keeps that middle point from being used as a port location.
		if (_menuLocation != null && bounds.contains(p))
			return p;
		// getRight is the middle of the right edge: bounds (10,20,100,40) give (110,40).
		return bounds.getRight();
	}

	/**
	 * Converts the menu point (or, without one, the middle of the visible area) to diagram
	 * coordinates: the scroll position is added, then the zoom taken out.
	 */
	private Point getDiagramLocation() {
		GraphicalViewer viewer = _editor.getGraphicalViewer();
		Control control = viewer.getControl();
		// Without a FigureCanvas there is no viewport, so the origin is used.
		if (!(control instanceof FigureCanvas))
			return new Point(0, 0);
		Viewport viewport = ((FigureCanvas) control).getViewport();
		Rectangle area = viewport.getClientArea();
		Point p;
		org.eclipse.swt.graphics.Rectangle controlArea = control.getBounds();
		// A menu point outside the control is ignored, and the middle of the visible area is used
		// instead.
		if (_menuLocation != null && _menuLocation.x >= 0 && _menuLocation.y >= 0
				&& _menuLocation.x < controlArea.width && _menuLocation.y < controlArea.height)
			p = new Point(_menuLocation.x + area.x, _menuLocation.y + area.y);
		else
			p = area.getCenter();
		// The zoom is taken out only under a ScalableFreeformRootEditPart. At zoom 2, (250,130)
		// becomes (125,65); under other root parts the point stays unscaled.
		if (viewer.getRootEditPart() instanceof ScalableFreeformRootEditPart)
			((ScalableFreeformRootEditPart) viewer.getRootEditPart()).getZoomManager().getPane().translateFromParent(p);
		return p;
	}
}
