package ValriLor.model;

import ValriLor.ui.views.IElementViewPage;
import ValriLor.util.ValriLorChangeManager;

import peltaZa.AcmeObject;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeElement;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyBearer;

/**
 * Adds a property to, or removes it from, an element or a property. A rename is a compound of a
 * remove and an add. A name the target refuses is kept in errorReason (see checkError).
 */
public class PropertyCommand extends ModelCommand {

	/**
	 * These strings are also the label until execute replaces it.
	 */
	private static final String ADD_PROPERTY_REQUEST = "$AddProp$"; //$NON-NLS-1$
	private static final String REMOVE_PROPERTY_REQUEST = "$DelProp$"; //$NON-NLS-1$

	private final String _type;
	private final boolean _add;
	private AcmeObject _target;
	private AcmeProperty _property;
	private IElementViewPage _announcer;

	/**
	 * @param type "$AddProp$" or "$DelProp$"
	 * @param target the AcmeElement or AcmeProperty that holds the property
	 * @param property the property to add or remove
	 * @param announcer the element view page that asks for the change; it does not hear of it
	 */
	public PropertyCommand(String type, AcmeObject target, AcmeProperty property, IElementViewPage announcer) {
		super(type);
		_type = type;
		// Execute, undo and redo treat any type other than the add string as a remove. Only
		// canExecute refuses the others.
		_add = ADD_PROPERTY_REQUEST.equals(type);
		_target = target;
		_property = property;
		_announcer = announcer;
	}

	/**
	 * The type must be one of the two requests and the target must hold properties.
	 */
	public boolean canExecute() {
		return (_add || REMOVE_PROPERTY_REQUEST.equals(_type))
				&& _target instanceof AcmePropertyBearer && _property != null;
	}

	/**
	 * A property the target refused was never added, so there is nothing to undo.
	 */
	public boolean canUndo() {
		// Reflects the last add only, because removeProperty never sets it.
		return errorReason == null;
	}

	public void execute() {
		// Needs a non-null property, as canExecute requires.
		setLabel((_add ? "Add property " : "Remove property ") + _property.getName());
		if (_add)
			addProperty(_announcer);
		else
			removeProperty(_announcer);
	}

	/**
	 * Undo and redo come from the command stack, so every view, the announcer's too, hears of them.
	 */
	public void undo() {
		if (_add)
			removeProperty(this);
		else
			addProperty(this);
	}

	public void redo() {
		if (_add)
			addProperty(this);
		else
			removeProperty(this);
	}

	protected void addProperty(Object announcer) {
		// Cleared first, so a later add that succeeds leaves no stale error and makes undo
		// possible again.
		errorReason = null;
		try {
			((AcmePropertyBearer) _target).addProperty(_property);
			ValriLorChangeManager.globalChangeManager.onAddProperty((AcmePropertyBearer) _target, _property, announcer);
		} catch (AcmeIllegalNameException e) {
			errorReason = e;
		}
	}

	/**
	 * Elements and properties remove the very property object; other bearers remove by name.
	 */
	protected void removeProperty(Object announcer) {
		// Elements and properties are tested before the general bearer cast, so they remove by
		// object rather than by name.
		if (_target instanceof AcmeElement)
			((AcmeElement) _target).removeProperty(_property);
		else if (_target instanceof AcmeProperty)
			((AcmeProperty) _target).removeProperty(_property);
		else
			((AcmePropertyBearer) _target).removeProperty(_property.getName());
		ValriLorChangeManager.globalChangeManager.onRemoveProperty((AcmePropertyBearer) _target, _property, announcer);
	}
}
