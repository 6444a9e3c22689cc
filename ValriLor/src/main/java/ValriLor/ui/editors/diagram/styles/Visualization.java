package ValriLor.ui.editors.diagram.styles;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Base for diagram visualizations: all subclasses share one listener list, and every change marks
 * the object dirty even when no event is sent.
 */
public abstract class Visualization implements IPropertySource {
	public static final String PROP_VIS_CHANGED = "$VisChanged$";
	public static final String PROP_VIS_RESET = "$VisReset$";
	private PropertyChangeSupport _listeners = new PropertyChangeSupport(this);
	private boolean _isDirty = false;
	
	protected boolean _copying = false;
	
	/**
	 * Returns null; this visualization exposes no property descriptors.
	 */
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return null;
	}

	/**
	 * Returns null; no property values are exposed.
	 * @param id the propertyDescriptor id obtained from getPropertyDescriptors()
	 */
	public Object getPropertyValue(Object id) {
		return null;
	}
	
	/**
	 * Returns false; no property is ever reported as set.
	 * @param id a property key
	 */
	public boolean isPropertySet(Object id) {
		return false;
	}
	/**
	 * Does nothing.
	 * @param id a property key
	 */
	public void resetPropertyValue(Object id) {
	}
	/**
	 * @see IPropertySource#setPropertyValue(Object, Object)
	 */
	public void setPropertyValue(Object id, Object value) {
	}
	/**
	 * Returns this.
	 */
	public Object getEditableValue() {
		return this;
	}

	/**
	 * Adds a PropertyChangeListener; the key is ignored.
	 * @param key ignored
	 * @param l the PropertyChangeListener to add
	 */
	public void addPropertyChangeListener(String key, PropertyChangeListener l) {
		_listeners.addPropertyChangeListener(l);
	}
	
	/**
	 * Removes the PropertyChangeListener; the key is ignored.
	 * @param key ignored
	 * @param l the PropertyChangeListener to remove
	 */
	public void removePropertyChangeListener(String key, PropertyChangeListener l) {
		_listeners.removePropertyChangeListener(l);
	}
	
	protected boolean _fireChanges = true;
	/**
	 * Dirty is set before the checks, so changes made inside a change block or while copying still
	 * count as unsaved.
	 */
	protected void firePropertyChange(String prop, Object newValue) {
		setDirty(true);
		if (!_fireChanges) return;
		if (!_copying) {
			// The old value is always null, so PropertyChangeSupport never drops the event as
			// unchanged.
			_listeners.firePropertyChange(prop, null, newValue);
		}
	}

	protected void fireStructureChange(String prop, Object child) {
		setDirty(true);
		if (!_fireChanges) return;
		if (!_copying) {
			_listeners.firePropertyChange(prop, null, child);
		}
	}
	
	public void resetVisualization() {
		// Sent even inside a change block or while copying, since it skips the _fireChanges and
		// _copying checks.
		_listeners.firePropertyChange(PROP_VIS_RESET, null, this);
	}
	
	/**
	 * Blocks do not nest: the first endChangeBlock turns events back on.
	 */
	public void beginChangeBlock() {
		_fireChanges = false;
	}
	
	public void endChangeBlock() {
		_fireChanges = true;
		// Sends one PROP_VIS_CHANGED for the whole block; it is still held back while _copying is
		// true.
		firePropertyChange(PROP_VIS_CHANGED, this);
	}
	
	public boolean isDirty() {
		return _isDirty;
	}
	
	public void setDirty(boolean dirty) {
		_isDirty = dirty;
	}
}
