/*
 * Decides whether a palette template dragged into a diagram viewer may be dropped at the pointer,
 * and supplies the creation factory when it may. Both isEnabled and getFactory go through one of
 * two canDrop checks, one for untyped model classes and one for Acme element types. Roles may land
 * only on connectors and ports only on components; anything else may land anywhere. For ports and
 * roles, the target's visualization may also restrict which port or role type names are allowed.
 */
package ValriLor.ui.editors.diagram.templates;

import ValriLor.ui.editors.diagram.parts.ComponentEditPart;
import ValriLor.ui.editors.diagram.parts.ConnectorEditPart;
import ValriLor.ui.editors.diagram.parts.ElementEditPart;
import ValriLor.ui.editors.diagram.styles.ComponentVisualization;
import ValriLor.ui.editors.diagram.styles.ConnectorVisualization;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;

import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeRoleType;

import java.util.LinkedList;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.gef.dnd.TemplateTransferDropTargetListener;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;

public class SystemTemplateTransferDropTargetListener extends TemplateTransferDropTargetListener {
	
	public SystemTemplateTransferDropTargetListener(EditPartViewer viewer) {
		super(viewer);

	}
	
	protected boolean canDrop (Class clazz, Point p) {
		EditPart over = getViewer().findObjectAt(p);
		boolean droppable = false;
		boolean isPortOrRole = false;
		// The edit part under the point decides placement. A role needs a connector beneath it and
		// a port needs a component; every other class is accepted without checking the target.
		if (clazz.equals(AcmeRole.class)) {
			droppable = over instanceof ConnectorEditPart;
			isPortOrRole = true;
		} else {
			if (clazz.equals(AcmePort.class)) {
				droppable = over instanceof ComponentEditPart;
				isPortOrRole = true;
			} else droppable = true;
		} 
		if (droppable && isPortOrRole) {	
			// Check editpart to see if drop okay
			droppable = false;
			// The cast needs the component and connector edit parts to be ElementEditParts, since
			// the allowed type lists come from their visualization.
			ElementVisualization vis = ((ElementEditPart) over).getVis();
			droppable = isAllowedType ( vis );
		}
		return droppable;
	}
	
	protected boolean canDrop (AcmeElementType type, Point p) {
		EditPart over = getViewer().findObjectAt(p);
		boolean droppable = false;
		boolean isPortOrRole = false;
		if (type instanceof AcmeRoleType) {
			droppable = over instanceof ConnectorEditPart;
			isPortOrRole = true;
		} else if (type instanceof AcmePortType) {
			droppable = over instanceof ComponentEditPart;
			isPortOrRole = true;
		} else droppable = true;
		if (droppable && isPortOrRole) { // submitting a port/role type to drop on
			// Check editpart to see if drop okay
			droppable = false;
			ElementVisualization vis = ((ElementEditPart) over).getVis();
			// Typed drops are checked by type name. For example, a port type named "HttpPort"
			// dropped on a component that restricts ports to ["port"] is refused.
			droppable = isAllowedType(type, vis);
		}
		return droppable;
	}
	
	private boolean isAllowedType(AcmeElementType acmeType, ElementVisualization vis) {
		// Starts permissive, and turns false only when the matching visualization restricts types
		// and the type name is missing from its list. A mismatched pair, such as a port type over
		// a connector visualization, stays allowed.
		boolean allowedType = true;
		if (acmeType instanceof AcmePortType
				&& vis instanceof ComponentVisualization) {
			ComponentVisualization cv = (ComponentVisualization) vis;
			if (cv.restrictPortTypes()) {
				allowedType = false;
				LinkedList ll = cv.getAllowedPortTypes();
				String portType = acmeType.getTypeName();
				if (ll.contains(portType)) allowedType = true;
			}
		} else if (acmeType instanceof AcmeRoleType
				&& vis instanceof ConnectorVisualization) {
			ConnectorVisualization cv = (ConnectorVisualization) vis;
			if (cv.restrictRoleTypes()) {
				allowedType = false;
				LinkedList ll = cv.getAllowedRoleTypes();
				String roleType = acmeType.getTypeName();
				if (ll.contains(roleType)) allowedType = true;
			}
		}
		return allowedType;
	}
	
	private boolean isAllowedType(ElementVisualization vis) {
		boolean allowedType = true;
		if (vis instanceof ComponentVisualization) {
			ComponentVisualization cv = (ComponentVisualization) vis;
			if (cv.restrictPortTypes()) {
				allowedType = false;
				LinkedList ll = cv.getAllowedPortTypes();
				// Untyped ports and roles are checked under the fixed names "port" and "role". So
				// a restricted component accepts a plain port only if "port" is in its allowed
				// list.
				String portType = "port";
				if (ll.contains(portType)) allowedType = true;
			}
		} else if (vis instanceof ConnectorVisualization) {
			ConnectorVisualization cv = (ConnectorVisualization) vis;
			if (cv.restrictRoleTypes()) {
				allowedType = false;
				LinkedList ll = cv.getAllowedRoleTypes();
				String roleType = "role";
				if (ll.contains(roleType)) allowedType = true;
			}
		}
		return allowedType;
	}
	
	protected CreationFactory getFactory(Object template) {
		// When the drop is refused, null is returned and no creation factory is offered for that
		// location.
		Point p = getDropLocation();
		if (template instanceof Class && canDrop((Class) template, p)) {
			return new SystemTemplateFactory((Class) template);
		} else if (template instanceof AcmeElementType && canDrop((AcmeElementType) template, p)) { 
			return new SystemTemplateFactory((AcmeElementType) template);
		}
		return null;
	}
	
	public boolean isEnabled(DropTargetEvent event) {
		// The event coordinates are in display space. They are converted to the viewer control's
		// space so that canDrop tests the point that findObjectAt expects.
		org.eclipse.swt.graphics.Point p1 = 
			getViewer().getControl().toControl(
					new org.eclipse.swt.graphics.Point(event.x, event.y));
		Point p = new Point(p1.x, p1.y);
		// The template is read from the first transfer of the drop target, which must be a
		// TemplateTransfer for the cast to hold.
		Object template = 
			((TemplateTransfer) ((DropTarget) event.getSource()).getTransfer()[0]).getObject();
		boolean ok = (( template instanceof Class && canDrop((Class) template, p) ) || 
				( template instanceof AcmeElementType && canDrop((AcmeElementType) template, p) ));
		if (ok) {
			// The model check runs first, and the superclass's own enablement test must also pass
			// before the drop is enabled.
			if (super.isEnabled(event)) {
				return true;
			}
		}
		return false;
	}
}
