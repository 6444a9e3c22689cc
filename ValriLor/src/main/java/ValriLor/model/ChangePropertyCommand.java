/*
 * Undoable command that sets a property to a new value. When the target is a property bearer, it
 * also tells the global change manager. The caller sets the property, the target and the new value
 * before execute. primExecute records the old value each time it runs, and undo writes that value
 * back and reports it.
 */
package ValriLor.model;

import ValriLor.util.ValriLorChangeManager;

import peltaZa.AcmeObject;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyBearer;
import peltaZa.properties.AcmePropertyValue;

public class ChangePropertyCommand extends ModelCommand {

    public ChangePropertyCommand () {
        super("Change Property");
    }

     public boolean canExecute () {
       return super.canExecute();
    }

     public boolean canUndo () {
        return super.canUndo();
    }

    public void execute () {
        // The label uses the property's name, so the property must be set before execute.
        setLabel("Change " + property.getName());
        primExecute();
        return;
    }

    public void redo () {
        primExecute();
        return;
    }

    public void undo () {
        property.setValue(oldValue);
        // A target that is not a property bearer is changed with no notification.
        if (target instanceof AcmePropertyBearer)
            ValriLorChangeManager.globalChangeManager.onSetProperty((AcmePropertyBearer)target, property, oldValue, this);
        return;
    }

    protected void primExecute () {
        // The old value is read again on every execute and redo, so after an undo the restored
        // value is what a later undo returns to.
        oldValue = property.getValue();
        property.setValue(newValue);
        if (target instanceof AcmePropertyBearer)
            ValriLorChangeManager.globalChangeManager.onSetProperty((AcmePropertyBearer)target, property, newValue, this);
        return;
    }

    public void setNewValue (AcmePropertyValue newValue) {
        this.newValue = newValue;
        return;
    }

    public void setProperty (AcmeProperty property) {
        this.property = property;
        return;
    }

    public void setTarget (AcmeObject targ) {
        target = targ;
        return;
    }

    AcmeProperty        property;
    AcmePropertyValue   newValue;
    AcmePropertyValue   oldValue;
    AcmeObject          target;
}
