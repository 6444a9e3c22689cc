/*
 * Provides the action, bound to one StructureList, that adds a new component to the selected
 * system. It is enabled only while the list's selection is an AcmeSystem. On run it offers that
 * system's component types in a NewElementDialog. If the dialog is confirmed, it runs a
 * CreateElementCommand against the list's design and reloads the list.
 */
package ValriLor.ui.views.parts;

import ValriLor.model.CreateElementCommand;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.filters.ComponentTypeEnumFilter;
import peltaZa.elements.AcmeSystem;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Action that pulls up the NewElementDialog with the component types
 * available in the selected AcmeSystem.
 */

final class StructureList$8
        extends Action
{

    /**
     * Constructor
     */
    StructureList$8(StructureList structurelist)
    {
        super();
        // The action keeps the list itself rather than copying its fields, so run reads the
        // selection, parent view and design as they are when it fires.
        structureList = structurelist;
    }

    /**
     * enabled iff the selected object is an acme system.
     */
    public boolean isEnabled()
    {
        return structureList._selectedObject instanceof AcmeSystem;
    }

    /**
     * Overridable method to implement the action.
     */
    public void run()
    {
        // Repeats the isEnabled test so the cast below cannot fail; for any other selection run
        // does nothing.
        if (structureList._selectedObject instanceof AcmeSystem)
        {
            AcmeSystem sys = (AcmeSystem)structureList._selectedObject;
            // Of the system's available types, only those passing ComponentTypeEnumFilter are
            // offered as choices.
            AcmeEnumeration choices = sys.getAvailableTypes().castToAcmeSetVector()
                    .enumerate(new ComponentTypeEnumFilter());
            Shell myShell = Display.getDefault().getActiveShell();
            // The component Class object is cached in StructureList's static componentClass. The
            // first run loads it by name and stores it, and later runs reuse it; a failed load
            // surfaces as NoClassDefFoundError.
            Class c = StructureList.componentClass;
            if (c == null)
                try
                {
                    c = StructureList.componentClass = Class.forName("peltaZa.elements.AcmeComponent");
                }
                catch (ClassNotFoundException ex)
                {
                    throw new NoClassDefFoundError(ex.getMessage());
                }
            NewElementDialog dialog = new NewElementDialog(myShell, choices, c);
            // Each coordinate is a random value in [0, 200); for example, draws of 0.25 and 0.5
            // give (50, 100). The point is computed even when the dialog is later cancelled.
            Point p = new Point(200.0D * Math.random(), 200D * Math.random());
            // Only a return code of 0 creates the element; any other result leaves the model
            // untouched.
            if (dialog.open() == 0)
            {
                CreateElementCommand createcmd = new CreateElementCommand(sys, dialog.getNewElement(), p,
                        structureList._parentView);
                createcmd.execute(structureList._acmeDesign);
                structureList.setInput(structureList._selectedObject);
            }
        }
    }

    final StructureList structureList;
}
