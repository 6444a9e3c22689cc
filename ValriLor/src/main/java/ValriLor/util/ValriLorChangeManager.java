package ValriLor.util;

import peltaZa.AcmeType;
import peltaZa.designRules.DesignRule;
import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeGroup;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeRoleType;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyBearer;
import peltaZa.properties.AcmePropertyType;
import peltaZa.representations.AcmeBinding;
import peltaZa.representations.AcmeRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.gef.commands.CommandStack;

/**
 * The central bus for changes of the Acme model, and the keeper of the command stacks.
 * <p>
 * Whoever changes the model announces the change through one of the <code>onXxx</code> methods of
 * {@link #globalChangeManager}; each one builds a {@link ValriLorChangeEvent} with a type code, the
 * changed object (target), the object added, removed or assigned (source), the data (the design
 * concerned; the new text for a name or comment change) and the announcer, and hands it to every
 * registered {@link AcmeModelChangeListener}. Listeners use the announcer to skip their own
 * changes and <code>Helper.eventRelatedToDesign</code> to keep only the changes of their design.
 * <p>
 * There is one GEF command stack per design, shared by every editor of that design.
 */
public class ValriLorChangeManager {

	/** The instance every part of the plug-in announces its changes through. */
	public static ValriLorChangeManager globalChangeManager = new ValriLorChangeManager();

	/** The registered listeners, in registration order. */
	private static List _listeners = new ArrayList();

	/** Design to command stack. */
	private Map _commandStacks = new WeakHashMap();

	/** The stack of commands that belong to no design. */
	private CommandStack _noDesignStack = null;

	/**
	 * A change of the model, as told to the listeners.
	 */
	public static class ValriLorChangeEvent {
		private int _eventType;
		private Object _target;
		private Object _source;
		private Object _data;
		private Object _announcer;

		public ValriLorChangeEvent(int eventType, Object target, Object source, Object data, Object announcer) {
			_eventType = eventType;
			_target = target;
			_source = source;
			_data = data;
			_announcer = announcer;
		}

		/** @return the type code of the change */
		public int getEventType() {
			return _eventType;
		}

		/** @return the object that was changed, e.g. the system a component was added to */
		public Object getTarget() {
			return _target;
		}

		/** @return the object added, removed or assigned, e.g. the component */
		public Object getSource() {
			return _source;
		}

		/**
		 * @return the design concerned by the change (for a name or comment change: the new text);
		 *         null if the target belongs to no design
		 */
		public Object getData() {
			return _data;
		}

		/** @return the object that made and announced the change, or null */
		public Object getAnnouncer() {
			return _announcer;
		}

		public String toString() {
			return "ValriLorChangeEvent(" + _eventType + ", target=" + _target + ", source=" + _source + ")";
		}
	}

	/**
	 * Registers a listener; a listener that is already registered is not added again.
	 */
	public static void registerListener(AcmeModelChangeListener listener) {
		// The list is static and shared by every instance. It is locked for registering, removing
		// and taking the snapshot.
		synchronized (_listeners) {
			// contains uses equals, so a listener equal to a registered one is not added again.
			if (listener != null && !_listeners.contains(listener))
				_listeners.add(listener);
		}
	}

	public static void removeListener(AcmeModelChangeListener listener) {
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}

	/**
	 * Tells every registered listener of the change. The listeners are those registered when the
	 * call starts, so a listener may register or remove listeners while it handles the event. A
	 * listener that fails is reported and the others are still told.
	 */
	public static void notifyListeners(ValriLorChangeEvent evt) {
		Object[] listeners;
		synchronized (_listeners) {
			// A copy is taken under the lock so listeners run without holding it. A listener added
			// during delivery misses this event, and one removed during delivery still gets it.
			listeners = _listeners.toArray();
		}
		for (int i = 0; i < listeners.length; i++) {
			// Only RuntimeException is caught. An Error stops delivery to the listeners after the
			// failing one.
			try {
				((AcmeModelChangeListener) listeners[i]).changeModel(evt);
			} catch (RuntimeException e) {
				Debug.error("ValriLorChangeManager.notifyListeners(): listener failed on " + evt + ": ");
				Debug.errorln(e);
			}
		}
	}

	/**
	 * Returns the command stack of the design, creating it on first use. A null design gets a
	 * stack of its own, shared by all callers without a design.
	 */
	public synchronized CommandStack getCommandStack(AcmeDesign design) {
		if (design == null) {
			if (_noDesignStack == null)
				_noDesignStack = new CommandStack();
			return _noDesignStack;
		}
		// The WeakHashMap lets a design's stack go once the design is no longer reachable
		// elsewhere. Designs are matched by equals and hashCode.
		CommandStack stack = (CommandStack) _commandStacks.get(design);
		if (stack == null) {
			stack = new CommandStack();
			_commandStacks.put(design, stack);
		}
		return stack;
	}

	/**
	 * Returns the design an object of the model belongs to: a design itself, the design of an
	 * element, or the design of the element that holds a representation, property or design rule.
	 */
	static AcmeDesign designOf(Object o) {
		if (o instanceof AcmeDesign)
			return (AcmeDesign) o;
		if (o instanceof AcmeElement)
			return ((AcmeElement) o).getParentDesign();
		if (o instanceof AcmeRepresentation) {
			AcmeRepresentation rep = (AcmeRepresentation) o;
			// A representation's parent element is preferred. Its system is used only when it has
			// no parent.
			if (rep.getParent() != null)
				return rep.getParent().getParentDesign();
			return rep.getSystem() == null ? null : rep.getSystem().getParentDesign();
		}
		Object owner = ownerOf(o);
		return owner == null ? null : designOf(owner);
	}

	/**
	 * Returns the element a property or design rule belongs to, going up through nested
	 * properties; null if there is none.
	 */
	static AcmeElement owningElement(Object o) {
		// The depth bound guards against a cycle of scopes.
		for (int depth = 0; o != null && depth < 64; depth++) {
			// A representation returns its parent element directly, which may be null.
			if (o instanceof AcmeElement)
				return (AcmeElement) o;
			if (o instanceof AcmeRepresentation)
				return ((AcmeRepresentation) o).getParent();
			o = ownerOf(o);
		}
		return null;
	}

	/** The scope that holds a property or a design rule, or null. */
	private static Object ownerOf(Object o) {
		if (o instanceof AcmeProperty)
			return ((AcmeProperty) o).getScope();
		if (o instanceof DesignRule)
			return ((DesignRule) o).getDesignRuleScope();
		return null;
	}

	/** Announces a change whose data is the design of the target. */
	private void fire(int type, Object target, Object source, Object announcer) {
		// The design is looked up when the event is announced, from the target as it stands then.
		notifyListeners(new ValriLorChangeEvent(type, target, source, designOf(target), announcer));
	}

	public void onAddAttachment(AcmeSystem system, AcmeAttachment attachment, Object announcer) {
		// Listeners compare event types with these numbers, so they must not change. Removals 14
		// to 25 are the adds 0 to 11 plus 14. The unassigns are 28 and 29, name and property
		// changes are 26 and 27, and the comment is 45.
		fire(0, system, attachment, announcer);
	}

	public void onRemoveAttachment(AcmeSystem system, AcmeAttachment attachment, Object announcer) {
		fire(14, system, attachment, announcer);
	}

	public void onAddBinding(AcmeRepresentation rep, AcmeBinding binding, Object announcer) {
		fire(1, rep, binding, announcer);
	}

	public void onRemoveBinding(AcmeRepresentation rep, AcmeBinding binding, Object announcer) {
		fire(15, rep, binding, announcer);
	}

	public void onAddComponent(AcmeSystem system, AcmeComponent component, Object announcer) {
		fire(2, system, component, announcer);
	}

	public void onRemoveComponent(AcmeSystem system, AcmeComponent component, Object announcer) {
		fire(16, system, component, announcer);
	}

	public void onAddConnector(AcmeSystem system, AcmeConnector connector, Object announcer) {
		fire(3, system, connector, announcer);
	}

	public void onRemoveConnector(AcmeSystem system, AcmeConnector connector, Object announcer) {
		fire(17, system, connector, announcer);
	}

	public void onAddGroup(AcmeSystem system, AcmeGroup group, Object announcer) {
		fire(4, system, group, announcer);
	}

	public void onRemoveGroup(AcmeSystem system, AcmeGroup group, Object announcer) {
		fire(18, system, group, announcer);
	}

	public void onAddMember(AcmeGroup group, AcmeElement member, Object announcer) {
		fire(5, group, member, announcer);
	}

	public void onRemoveMember(AcmeGroup group, AcmeElement member, Object announcer) {
		fire(19, group, member, announcer);
	}

	public void onAddPort(AcmeComponent component, AcmePort port, Object announcer) {
		fire(6, component, port, announcer);
	}

	public void onRemovePort(AcmeComponent component, AcmePort port, Object announcer) {
		fire(20, component, port, announcer);
	}

	/**
	 * @param bearer the element, property or design rule that got the property
	 */
	public void onAddProperty(AcmePropertyBearer bearer, AcmeProperty property, Object announcer) {
		fire(7, bearer, property, announcer);
	}

	public void onRemoveProperty(AcmePropertyBearer bearer, AcmeProperty property, Object announcer) {
		fire(21, bearer, property, announcer);
	}

	public void onAddRepresentation(AcmeElement element, AcmeRepresentation rep, Object announcer) {
		fire(8, element, rep, announcer);
	}

	public void onRemoveRepresentation(AcmeElement element, AcmeRepresentation rep, Object announcer) {
		fire(22, element, rep, announcer);
	}

	public void onAddRole(AcmeConnector connector, AcmeRole role, Object announcer) {
		fire(9, connector, role, announcer);
	}

	public void onRemoveRole(AcmeConnector connector, AcmeRole role, Object announcer) {
		fire(23, connector, role, announcer);
	}

	public void onAddSystem(AcmeDesign design, AcmeSystem system, Object announcer) {
		fire(10, design, system, announcer);
	}

	public void onRemoveSystem(AcmeDesign design, AcmeSystem system, Object announcer) {
		fire(24, design, system, announcer);
	}

	/**
	 * @param namespace the design or family the type was added to
	 */
	public void onAddType(AcmeElement namespace, AcmeType type, Object announcer) {
		fire(11, namespace, type, announcer);
	}

	public void onRemoveType(AcmeElement namespace, AcmeType type, Object announcer) {
		fire(25, namespace, type, announcer);
	}

	public void onAssignFamily(AcmeSystem system, AcmeFamily family, Object announcer) {
		fire(12, system, family, announcer);
	}

	public void onUnAssignFamily(AcmeSystem system, AcmeFamily family, Object announcer) {
		// The code is 28, not 12 + 14, because 26 and 27 are taken by name and property changes.
		fire(28, system, family, announcer);
	}

	/**
	 * @param target the element that got the type, or the element type that got it as supertype
	 */
	public void onAssignType(Object target, AcmeElementType type, Object announcer) {
		fire(13, target, type, announcer);
	}

	public void onUnAssignType(Object target, AcmeElementType type, Object announcer) {
		fire(29, target, type, announcer);
	}

	/**
	 * The data of this event is the new name.
	 */
	public void onSetName(AcmeElement element, String name, Object announcer) {
		// Here the source is the element itself and the data is the new name, so getData gives no
		// design for this event.
		notifyListeners(new ValriLorChangeEvent(26, element, element, name, announcer));
	}

	/**
	 * Announces a new value of a property. The target is the element the property belongs to
	 * (for a property of a design rule or of another property: the element holding that), since
	 * listeners look up the target's design and its figure. A bearer held by no element stays the
	 * target, with no design.
	 *
	 * @param value the value the property has now
	 */
	public void onSetProperty(AcmePropertyBearer bearer, AcmeProperty property, Object value, Object announcer) {
		AcmeElement element = owningElement(bearer);
		Object target = element != null ? (Object) element : bearer;
		// When no element holds the bearer, designOf(null) gives null and the bearer stays the
		// target.
		notifyListeners(new ValriLorChangeEvent(27, target, property, designOf(element), announcer));
	}

	public void onAddArmaniRule(AcmeElement element, DesignRule rule, Object announcer) {
		// The rule codes 30 and 31 do not follow the plus-14 pattern of the other removals.
		fire(30, element, rule, announcer);
	}

	public void onRemoveArmaniRule(AcmeElement element, DesignRule rule, Object announcer) {
		fire(31, element, rule, announcer);
	}

	public void onAddComponentType(AcmeFamily family, AcmeComponentType type, Object announcer) {
		fire(32, family, type, announcer);
	}

	public void onAddConnectorType(AcmeFamily family, AcmeConnectorType type, Object announcer) {
		fire(33, family, type, announcer);
	}

	public void onAddPortType(AcmeFamily family, AcmePortType type, Object announcer) {
		fire(34, family, type, announcer);
	}

	public void onAddRoleType(AcmeFamily family, AcmeRoleType type, Object announcer) {
		fire(35, family, type, announcer);
	}

	public void onAddPropertyType(AcmeFamily family, AcmePropertyType type, Object announcer) {
		fire(36, family, type, announcer);
	}

	public void onRemoveConnectorType(AcmeFamily family, AcmeConnectorType type, Object announcer) {
		// The removal codes put the connector type (37) before the component type (38), the
		// reverse of the add codes 32 and 33.
		fire(37, family, type, announcer);
	}

	public void onRemoveComponentType(AcmeFamily family, AcmeComponentType type, Object announcer) {
		fire(38, family, type, announcer);
	}

	public void onRemovePortType(AcmeFamily family, AcmePortType type, Object announcer) {
		fire(39, family, type, announcer);
	}

	public void onRemoveRoleType(AcmeFamily family, AcmeRoleType type, Object announcer) {
		fire(40, family, type, announcer);
	}

	public void onRemovePropertyType(AcmeFamily family, AcmePropertyType type, Object announcer) {
		fire(41, family, type, announcer);
	}

	public void onAddFamily(AcmeDesign design, AcmeFamily family, Object announcer) {
		fire(42, design, family, announcer);
	}

	public void onRemoveFamily(AcmeDesign design, AcmeFamily family, Object announcer) {
		fire(43, design, family, announcer);
	}

	/**
	 * @param filename the name under which the design was imported
	 */
	public void onImportDesign(AcmeDesign design, String filename, Object announcer) {
		// The source of this event is the file name, a String, not a model object.
		fire(44, design, filename, announcer);
	}

	/**
	 * The data of this event is the new comment.
	 */
	public void onSetComment(AcmeElement element, String comment, Object announcer) {
		notifyListeners(new ValriLorChangeEvent(45, element, element, comment, announcer));
	}

	/**
	 * Announces that the order or placement of a component's ports changed.
	 */
	public void onAlignPorts(AcmeComponent component, Object announcer) {
		// Target and source are both the component, since no other object is added or removed.
		fire(46, component, component, announcer);
	}
}
