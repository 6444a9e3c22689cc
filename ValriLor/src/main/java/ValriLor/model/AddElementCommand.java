/*
 * Undoable command that adds a component or connector to a system. The caller sets the child and
 * the parent first. Execute and redo add the child by its type, and undo removes it the same way.
 * Children of any other element type are ignored. Exceptions from the model are stored in
 * errorReason instead of being thrown.
 */
package ValriLor.model;

import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeSystem;

public class AddElementCommand extends ModelCommand {

    public AddElementCommand () {
        super("AddCommand");
    }

    public void execute () {
        try {
            if (child instanceof AcmeComponent) {
                parent.addComponent((AcmeComponent)child);
            } else if (child instanceof AcmeConnector) {
                parent.addConnector((AcmeConnector)child);
            }
        } catch (Exception e) {
            errorReason = e;
        }
        return;
    }

    /**
     * The child must be set; the result is "Add " followed by its qualified name.
     */
    public String getDescription () {
        String name = child.getQualifiedName();
        return new StringBuffer("Add ").append(name).toString();
    }

    public AcmeSystem getParent () {
        return parent;
    }

    /**
     * Repeats the same add as execute.
     */
    public void redo () {
        try {
            if (child instanceof AcmeComponent) {
                parent.addComponent((AcmeComponent)child);
            } else if (child instanceof AcmeConnector) {
                parent.addConnector((AcmeConnector)child);
            }
        } catch (Exception e) {
            errorReason = e;
        }
        return;
    }

    public void setChild (AcmeElement child) {
        this.child = child;
        return;
    }

    public void setParent (AcmeSystem parent) {
        this.parent = parent;
        return;
    }

    /**
     * Relies on the parent and child used by execute, so they must not be changed between execute
     * and undo.
     */
    public void undo () {
        try {
            if (child instanceof AcmeComponent) {
                parent.removeComponent((AcmeComponent)child);
            } else if (child instanceof AcmeConnector) {
                parent.removeConnector((AcmeConnector)child);
            }
        } catch (Exception e) {
            errorReason = e;
        }
        return;
    }

    private AcmeElement child;
    private AcmeSystem parent;
}
