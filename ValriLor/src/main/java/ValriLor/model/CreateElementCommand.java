/*
 * Adds one new Acme element (a component, connector, port or role) to the model as an undoable GEF
 * command, and tells the global change manager so diagrams update. Callers supply the system,
 * child and location, and optionally the parent, the parent visualization and the system view.
 * Execute branches on the child's class: it fixes a clashing name, places the element and any
 * ports or roles it brings, adds it, and announces the addition with the stored announcer. Redo
 * re-adds the same child to the parent recorded by execute, and undo removes it. A failed name
 * change is kept in errorReason for checkError instead of being thrown.
 */
package ValriLor.model;

import ValriLor.ui.editors.diagram.figures.AcmeVisElement;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.styles.ComponentVisualization;
import ValriLor.ui.editors.diagram.styles.ConnectorVisualization;
import ValriLor.ui.editors.diagram.styles.PlacementRule;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Helper;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;

public class CreateElementCommand extends ModelCommand{

	/**
	 * Passed as the source of every add notification; undo passes this command instead.
	 */
	protected Object _announcer;
	private AcmeElement _child;
	private Point _location;
    /**
     * Figure of the parent component; its visualization decides which port types canExecute
     * accepts and whether a new port gets a placement rule.
     */
    private AcmeVisElement _parentVis;
	/**
	 * May be null for a port or role; execute then fills it with the component or connector
	 * closest to _location, and redo and undo rely on that value.
	 */
	private AcmeElement _parent;

    /**
     * Target of components and connectors, and the system searched when the parent of a port or
     * role has to be inferred.
     */
    private AcmeSystem _system;
	private Dimension _size;
    /**
     * When null, component placement falls back to the static SystemView.setLocation and port
     * positions are not saved.
     */
    private SystemView _systemView;

	public CreateElementCommand() {
		super("CreateCommand");
	}

	/**
	 * Creates a command for the diagram of the given edit part. The edit part is the announcer, so
	 * the diagram, which ignores only its viewer's own changes, shows the new element. The caller
	 * sets the system, the child and the location.
	 */
	public CreateElementCommand(EditPart editPart) {
		super("CreateCommand");
		_announcer = editPart;
	}
	/**
	 * Creates a CreateElementCommand
	 * @param parent the parent of the element to be created
	 * @param child the child element to be created
	 * @param location the absolute location of the element in the editor
	 * the parent may be null and will be inferred dynamically
	 * based on location.
	 */
	public CreateElementCommand(AcmeElement parent, AcmeElement child, Point location, Object announcer) {
		// _system is taken from the parent before setChild runs, because setChild checks the
		// component name against _system.
		super("CreateCommand");
		_parent = parent;
		if (_parent instanceof AcmeSystem)
			_system = (AcmeSystem) _parent;
		setChild(child);
		_location = location;
		_announcer = announcer;
	}

	/**
	 * Declared types are tried in order, and for each one the rules are scanned in list order,
	 * taking the first whose type equals the type name or the literal "port". A "port" rule
	 * earlier in the list therefore wins over a later exact match. With no match, or no declared
	 * types, the rule passed in is returned unchanged.
	 */
	private PlacementRule arrangePort(AcmePort port, PlacementRule rule, ComponentVisualization cv) {
		LinkedList rules = cv.getPortPlacementRules();
		AcmeEnumeration types = port.getDeclaredTypes();
		boolean found = false;
		while (!found && types.moreItems()) {
			String portType = ((AcmeElementType)types.getNextItem()).getTypeName();
			Iterator iter = rules.iterator();
			while (!found && iter.hasNext()) {
				PlacementRule candidate = (PlacementRule)iter.next();
				if (candidate._type.equals(portType) || candidate._type.equals("port")) {
					found = true;
					rule = candidate;
				}
			}
		}
		return rule;
	}
	
	/**
	 * Refuses only a port whose parent visualization restricts port types and none of whose
	 * declared type names is in the allowed list; a port with no declared types is refused under
	 * such a restriction. Every other case is left to the superclass.
	 */
	public boolean canExecute() {
		// check via visual style, if any
		boolean allowedType = true;
		if (_child instanceof AcmePort && _parentVis != null) {
			final Object vis = _parentVis.getVisualization();
			ComponentVisualization cv = null;
			if (vis instanceof ComponentVisualization)
				cv = (ComponentVisualization)vis;
			if (cv != null && cv.restrictPortTypes()) {
				allowedType = false;
				LinkedList allowed = cv.getAllowedPortTypes();
				AcmeEnumeration types = (_child).getDeclaredTypes();
				while (types.moreItems()) {
					String portType = ((AcmeElementType)types.getNextItem()).getTypeName();
					if (allowed.contains(portType)) {
						allowedType = true;
						break;
					}
				}
			}
		}
		
		return allowedType && super.canExecute();
	}

	public boolean canUndo() {
		return true;
	}
	/**
	 * Adds a child to its parent.
	 * If the parent of a port or role is null, it is
	 * inferred from the location.
	 */
	public void execute() {
		try {

			if (_child instanceof AcmeComponent) {
				final AcmeComponent comp = (AcmeComponent) _child;
				// Locations are laid out only when the parent is not an element type; otherwise
				// the component is added without any.
				if (!(_parent instanceof AcmeElementType)) {
					AcmeEnumeration aePorts = comp.getPorts();
					Dimension size = Helper.getSize(comp);
	                if(_systemView != null)
	                    _systemView.setElementLocation(_child, _location, false);
	                else
	                    SystemView.setLocation(_child, _location);
					
					while (aePorts.moreItems()) {
						AcmePort port = (AcmePort)aePorts.getNextItem();
						// Each existing port gets a random point relative to the component's size,
						// shifted by the component's location into absolute coordinates; a point
						// (10, 0) with the component at (200, 150) is saved at (210, 150).
						Point pLocation = Helper.calculateRandomPortPoint(size, port);
						pLocation.x += _location.x;
						pLocation.y += _location.y;
						final Object vis = VisualStyleRegistry.getVisualization(comp);
						ComponentVisualization cv = null;
						if (vis instanceof ComponentVisualization)
							cv = (ComponentVisualization)vis;
						PlacementRule rule = null;
						// The rule stays null unless the component's style forces port placement,
						// and savePortPosition then receives that null.
						if (cv != null && cv.forcePortPlacement())
							rule = arrangePort(port, rule, cv);
						if(_systemView != null)
		                    _systemView.savePortPosition(port, comp, pLocation, rule);
						
					}
				}
				// Reached whether or not the parent is an element type; the child takes the
				// system's parent design.
				_system.addComponent((AcmeComponent) _child);
				_child.setParentDesign(_system.getParentDesign());
				ValriLorChangeManager.globalChangeManager.onAddComponent(_system, (AcmeComponent) _child, _announcer);
			}

			else if (_child instanceof AcmeConnector) {
				final AcmeConnector conn = (AcmeConnector) _child;
				// A clashing connector name is replaced by one unique in _system; if setName
				// throws, the catch below ends execute before the connector is added.
				if (!Helper.isUniqueConnectorName(_child.getName(), _system)) {
					_child.setName(Helper.getUniqueConnectorName(_system, _child.getName()));
				}
				SystemView.setLocation(_child, _location);
				if (!(_parent instanceof AcmeElementType)) {
					AcmeEnumeration aeRoles = conn.getRoles();
	
					int roleCount = aeRoles.getSize();
					// A connector without roles gets default ones: two, or the count its
					// ConnectorVisualization gives, named r1, r2 and so on, and placed on a circle
					// by createRole.
					if (roleCount == 0) {
						Object vis = VisualStyleRegistry.getVisualization(_child);
						ConnectorVisualization cv = null;
						int countRoleNumber = 2;
						if (vis instanceof ConnectorVisualization) {
							cv = (ConnectorVisualization)vis;
						}
						if(cv != null) {
							countRoleNumber = cv.getDefaultRoleCount();
						}
						for(int i = 0; i < countRoleNumber; i++) {
							AcmeRole role = new AcmeRole( "r"+ (i+1) );
							createRole(role, i, countRoleNumber);
							conn.addRole(role);
						}
					} else {
						// Existing roles are kept and only placed on the same circle, with i as
						// their index.
						int i = 0;
						for (int count = aeRoles.getSize(); aeRoles.moreItems(); i++) {
							final AcmeRole role = (AcmeRole) aeRoles.getNextItem();
							createRole(role, i, count);
						}
					}
				}
				_system.addConnector((AcmeConnector) _child);
				_child.setParentDesign(_system.getParentDesign());
				ValriLorChangeManager.globalChangeManager.
						onAddConnector(_system, (AcmeConnector) _child, _announcer);
			}
			// a port is added as child of a component
			else if (_child instanceof AcmePort) {
				// The owner is inferred from the closest component; the cast below requires
				// _parent to be an AcmeComponent.
				if (_parent == null) {
					_parent = Helper.findClosestComponent(_system, _location);
				}
				final AcmeComponent parentComponent = (AcmeComponent) _parent;
				if (!(Helper.isUniquePortName(_child.getName(), parentComponent))) {
					_child.setName(Helper.getUniquePortName(parentComponent, _child.getName()));
				}
				parentComponent.addPort((AcmePort) _child);
				_child.setParentDesign(parentComponent.getParentDesign());
				if (!(_parent instanceof AcmeElementType)) {
					PlacementRule rule = null;
					ComponentVisualization cv = null;
					if (_parentVis != null) {
						final Object vis = _parentVis.getVisualization();
						if (vis instanceof ComponentVisualization)
							cv = (ComponentVisualization)vis;
						if (cv != null && cv.forcePortPlacement())
							rule = arrangePort((AcmePort)_child, rule, cv);
					}
                    
                    // The port's own _location is saved as is, together with any rule from the
                    // parent's style.
                    if (_systemView != null)
                        _systemView.savePortPosition((AcmePort) _child, parentComponent, _location, rule);
				}
				ValriLorChangeManager.globalChangeManager.onAddPort(parentComponent, (AcmePort) _child, _announcer);
			}

			// a role is added as child of a connector
			else if (_child instanceof AcmeRole) {
				if (_parent == null) {
					// As for ports, a missing parent is taken as the closest connector, and the
					// cast below requires it to be one.
					_parent = Helper.findClosestConnector(_system, _location);
				}
				final AcmeConnector parentConnector = (AcmeConnector) _parent;

				if (!(Helper.isUniqueRoleName(_child.getName(), parentConnector))) {
					_child.setName(Helper.getUniqueRoleName(parentConnector, _child.getName()));
				}
				parentConnector.addRole((AcmeRole) _child);
				_child.setParentDesign(parentConnector.getParentDesign());
				if (!(_parent instanceof AcmeElementType)) {
					// The role goes 80 to the right and 60 up, or 60 down when y is 60 or less:
					// (100, 40) becomes (180, 100), and (100, 200) becomes (180, 140).
					final int x = _location.x + 80;
					int y = _location.y;
					if (y > 60) {
						y -= 60;
					} else {
						y += 60;
					}
					SystemView.setLocation(_child, new Point(x, y));
				}
				ValriLorChangeManager.globalChangeManager.onAddRole(parentConnector, (AcmeRole) _child, _announcer);
			}
		} catch (AcmeIllegalNameException e) {
			// Name errors are kept for checkError rather than thrown, and the label below is still
			// set.
			errorReason = e;
		}

		// Uses the name after any renaming above.
		setLabel("Create " + _child.getName());

	}

	public String getDescription() {
		final String name = _child.getQualifiedName();
		return "Create " + name;
	}
	/**
	 * May be null until execute has inferred it
	 */
	public AcmeElement getParent() {
		return _parent;
	}

	/**
	 * Re-adds the child and announces it; no renaming, placement or parent-design setting is
	 * repeated, and any exception is swallowed.
	 */
	public void redo() {
		try {

			if (_child instanceof AcmeComponent) {
				_system.addComponent((AcmeComponent) _child);
				ValriLorChangeManager.globalChangeManager.onAddComponent(_system, (AcmeComponent) _child, _announcer);
			}

			else if (_child instanceof AcmeConnector) {
				_system.addConnector((AcmeConnector) _child);
				ValriLorChangeManager.globalChangeManager.
						onAddConnector(_system, (AcmeConnector) _child, _announcer);
			}
			else if (_child instanceof AcmePort) {
				((AcmeComponent) _parent).addPort((AcmePort) _child);
				ValriLorChangeManager.globalChangeManager.onAddPort((AcmeComponent) _parent, (AcmePort) _child, _announcer);
			}
			else if (_child instanceof AcmeRole) {
				((AcmeConnector) _parent).addRole((AcmeRole) _child);
				ValriLorChangeManager.globalChangeManager.
						onAddRole((AcmeConnector) _parent, (AcmeRole) _child, _announcer);
			}
		} catch (Exception e) {

		}

	}
    
    public void setChild(AcmeElement child) {
        _child = child;
        
        // Only components are renamed here, and the check runs against _system, so setSystem must
        // come before setChild when the constructor got no system parent. A rejected name is
        // printed and the old one kept.
        if(_child instanceof AcmeComponent && !Helper.isUniqueComponentName(_child.getName(), _system)) {
            try {
	            _child.setName(Helper.getUniqueComponentName(_system, _child.getName()));
            } catch (AcmeIllegalNameException e) {
	            e.printStackTrace();
            }
        }
        
    }
    
    public void setLocation(Point location) {
		_location = location;
	}
	public void setParent(AcmeElement parent) {
		_parent = parent;
	}
    public void setParentVis(AcmeVisElement parent) {
        _parentVis = parent;
    }

	public void setSize(Dimension size) {
		_size = size;
	}

	public void setSystem(AcmeSystem system) {
		_system = system;
	}

	/**
	 * Removes the child from _system or from the parent recorded by execute, announcing with this
	 * command rather than _announcer; exceptions are swallowed.
	 */
	public void undo() {
		try {
			if (_child instanceof AcmeComponent) {
				_system.removeComponent((AcmeComponent) _child);
				ValriLorChangeManager.globalChangeManager.
						onRemoveComponent(_system, (AcmeComponent) _child, this);
			}

			else if (_child instanceof AcmeConnector) {
              _system.removeConnector((AcmeConnector) _child);
				ValriLorChangeManager.globalChangeManager.
						onRemoveConnector(_system, (AcmeConnector) _child, this);
			} else if (_child instanceof AcmeRole) {
				((AcmeConnector) _parent).removeRole((AcmeRole) _child);
				ValriLorChangeManager.globalChangeManager.
						onRemoveRole((AcmeConnector) _parent, (AcmeRole) _child, this);
			}
			
			else if (_child instanceof AcmePort) {
				((AcmeComponent) _parent).removePort((AcmePort) _child);
				ValriLorChangeManager.globalChangeManager.
					onRemovePort((AcmeComponent) _parent, (AcmePort) _child, this);
			}
			
		} catch (Exception e) {

		}
	}
	
	//create Role in a circle
	private void createRole(AcmeRole role, int index, int count) {
		// Spaces count roles evenly on a circle of radius 60 around _location, starting at pi/6
		// (30 degrees). With count 4 the roles sit at 30, 120, 210 and 300 degrees. Offsets are
		// truncated to int.
		int radius = 60;
		double alpha = 2 * Math.PI / count;
		double delta = Math.PI / 6 + alpha * index;
		int x = (int)(radius * Math.cos(delta));
		int y = (int)(radius * Math.sin(delta));
		SystemView.setLocation(role, new Point(_location.x + x, _location.y + y));
	}
    public SystemView getSystemView() {
        return _systemView;
    }
    public void setSystemView(SystemView _systemView) {
        this._systemView = _systemView;
    }
}
