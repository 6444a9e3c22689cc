package ValriLor.ui.views.parts;

import ValriLor.model.CreateElementCommand;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.filters.ConnectorTypeEnumFilter;
import peltaZa.elements.AcmeSystem;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Action that pulls up the NewElementDialog with the connector types
 * available in the selected AcmeSystem.
 */

// Inner Acme command class
final class StructureList$9
        extends Action
{

    /**
     * Constructor
     */
    StructureList$9(StructureList structurelist)
    {
        super();
        structureList = structurelist;
    }

    /**
     * all we need is that the target selection was good.
     */
    public boolean isEnabled()
    {
        // Same rule as the component action: the action is enabled only while an AcmeSystem is
        // selected.
        return structureList._selectedObject instanceof AcmeSystem;
    }

    /**
     * Overridable method to implement the action.
     */
    public void run()
    {
        // The selection is checked again here because it may have changed after enablement.
        if (structureList._selectedObject instanceof AcmeSystem)
        {
            AcmeSystem sys = (AcmeSystem)structureList._selectedObject;
            AcmeEnumeration choices = sys.getAvailableTypes().castToAcmeSetVector().enumerate(new
                    ConnectorTypeEnumFilter());
            Shell myShell = Display.getDefault().getActiveShell();
            // Looks up the connector Class object for the dialog.
            Class c;
            try
            {
                c = Class.forName("peltaZa.elements.AcmeConnector");
            }
            catch (ClassNotFoundException ex)
            {
                throw new NoClassDefFoundError(ex.getMessage());
            }
            NewElementDialog dialog = new NewElementDialog(myShell, choices, c);
            // A return of 0 means the dialog was confirmed; anything else creates nothing.
            if (dialog.open() == 0)
            {
                // Here the position is computed only after confirmation; each axis falls between 0
                // and 200.
                Point p = new Point(200.0D * Math.random(), 200D * Math.random());
                CreateElementCommand createcmd = new CreateElementCommand(sys, dialog.getNewElement(), p,
                        structureList._parentView);
                createcmd.execute(structureList._acmeDesign);
                // Re-setting the input refreshes the list to include the new element.
                structureList.setInput(structureList._selectedObject);
            }
        }
    }

    final StructureList structureList;
}
