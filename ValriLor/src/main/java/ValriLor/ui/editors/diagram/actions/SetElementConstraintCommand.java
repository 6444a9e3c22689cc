/*
 * Moves and resizes one diagram element by writing its stored size and location properties, then
 * reports each property as added or changed to the global change manager and refreshes the edit
 * part. A caller sets the system view, then calls setElement to capture the old center or port
 * position and size, and setLocation to give the new top-left bounds. Execute converts those
 * bounds to a center, while undo passes the saved center back unconverted.
 */
package ValriLor.ui.editors.diagram.actions;

import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.parts.ElementEditPart;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.properties.AcmeProperty;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

public class SetElementConstraintCommand extends Command {
	private AcmeProperty xProp, yProp;

	private Dimension newSize, oldSize;
	private Point     newPos,  oldPos;
	private ElementEditPart editPart;
	private AcmeElement element;
	private ElementVisualization _parentVis = null;

	private SystemView _systemView;
	
	public SetElementConstraintCommand(ElementEditPart editPart) {
		this.editPart = editPart;
	}

	protected void resize(Dimension size) {
		// Checked before setSize so the change manager is told of an added property the first time
		// and a changed one afterwards.
		boolean hadDimension = true;
		if (element.getProperty("vis-width") == null)
			hadDimension = false;
		
		Helper.getSize(element);
		Helper.setSize( element, size );
		
		ValriLorChangeManager cMgr = ValriLorChangeManager.globalChangeManager;
		AcmeProperty visWidth  = element.getProperty("vis-width");
		AcmeProperty visHeight = element.getProperty("vis-height");
		if (hadDimension) {
			cMgr.onSetProperty(element, visHeight, visHeight.getValue(), this);
			cMgr.onSetProperty(element, visWidth , visWidth .getValue(), this);
		} else {
			cMgr.onAddProperty(element, visHeight, this);
			cMgr.onAddProperty(element, visWidth , this);			
		}
	}


	protected void move(Point location, boolean convertTopLeftToCenter) {
		if (element instanceof AcmePort) {
 			Point moveTo = null;  
 			// Undo passes a saved port position here, so it is used unchanged.
 			if (! convertTopLeftToCenter) { // We're here because someone move a port around.
 				moveTo = location;	
 			} else {
				AcmeComponent parent = (AcmeComponent) element.getParent();
				Point compLocation = _systemView.getElementLocation(parent);
				Helper.getSize(parent);

 				moveTo = new Point();
				// The new point is taken relative to the parent component's location; for example,
				// location (120,80) with the component at (100,50) gives (20,30).
				moveTo.x = location.x - compLocation.x;
				moveTo.y = location.y - compLocation.y;
				
				_systemView.setElementLocation( element , moveTo , true);
				_systemView.normalizePortPosition((AcmePort)element, parent, moveTo, null);
			}
			_systemView.setElementLocation(element, moveTo, true);
			// Cleared so the center conversion below is not applied to a port.
			convertTopLeftToCenter = false;
 		} 
 		
		boolean hadLocation = true;
		if (element.getProperty("vis-x") == null)
			hadLocation = false;
		
		if (convertTopLeftToCenter) {
			// Stored locations are centers: a top-left of (10,10) with size 40x20 becomes (30,20).
			Rectangle bounds = new Rectangle(location,newSize);
			Point center = bounds.getCenter();
			SystemView.setLocation(element,center);
		} else {
 			if (!(element instanceof AcmePort)) //Port location is by definition set above
				SystemView.setLocation(element, location);
		}
		
		AcmeProperty visX = element.getProperty("vis-x");
		AcmeProperty visY = element.getProperty("vis-y");

		ValriLorChangeManager cMgr = ValriLorChangeManager.globalChangeManager;
		
		
		if (!hadLocation) {
			cMgr.onAddProperty(element, visX, this);
			cMgr.onAddProperty(element, visY, this);			
		} else {
			cMgr.onSetProperty(element, visX, visX.getValue(), this);
			cMgr.onSetProperty(element, visY, visY.getValue(), this);
		}
		
		
	}

	public void execute() {
		setLabel("Resize/Move " + element.getName());
		// A resize is only done when the old size is known and differs from the new one.
		if (oldSize != null && !oldSize.equals(newSize)) 
			resize(newSize);

		// The stored old position is a center, so it is compared with the center of the new
		// bounds; a null old position always moves.
		if (oldPos  == null || !oldPos.equals(new Rectangle(newPos,newSize).getCenter())) 
			move(newPos,true);

		editPart.refresh();
	}
	
	public String getDescription() {
		String name = element.getQualifiedName();
		return new StringBuffer("SetConstraint ").append(name).toString();
	}

	public void redo() {
		execute();
	}

	public void setLocation(Rectangle r) {
		newPos  = r.getLocation();
		newSize = r.getSize();
	}
	
	public void setLocation(Point p) {
		 newPos = p;
	}
	public void setElement(AcmeElement element) {
		this.element = element;

		boolean shouldSetLocation = true;

		//Port location should not be set. We should set instead its 
		//location property component center relative.
		if (element instanceof AcmePort) {
			shouldSetLocation = false;
 			// Port positions come from the system view, so it must be set before this call.
 			oldPos = this.getSystemView().getPortLocation((AcmePort)element);
		} else {
			oldPos = SystemView.getLocation(element,shouldSetLocation);
		}

		oldSize = Helper.getSize(element);
	}
	public void setParentVis(ElementVisualization vis) {
		_parentVis = vis;
	}
	public void undo() {
		resize(oldSize);
		// Passing false keeps the saved position as it is, since it is already a center or a port
		// position.
		move(oldPos,false);
		editPart.refresh();
	}


	public SystemView getSystemView() {
		return _systemView;
	}


	public void setSystemView(SystemView _systemView) {
		this._systemView = _systemView;
	}

}
