package ValriLor.ui.editors.diagram.actions;

import ValriLor.core.ASContext;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.util.Helper;
import ValriLor.util.ImageManager;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeSystem;
import peltaZa.representations.AcmeRepresentation;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IEditorPart;

/**
 * Move up representation diagram action.
 */
public class NavigateUpAction extends SelectionAction {

    public static final String ID = "$NavUpRep$";
    protected AcmeSystem _innerSystem;

    /**
     * Create an action for moving up a level
     * through representations.
     * @param editor
     */
    public NavigateUpAction(IEditorPart editor) {
        super(editor);
        setId(ID);
        setText("Navigate up representation");
        setToolTipText("Navigate to parent of representation");
        setImageDescriptor(ImageManager.getImageDescriptor("ID_NAV_UP"));
        setDisabledImageDescriptor(ImageManager.getImageDescriptor("ID_NAV_UP_DISABLED"));

    }

    /**
     * Enable only when elements whose representations are non-null and
     * if representation that the element is located in has a non-null parent representation.
     * 
     * Test whether the element is in a representation and whether that representation
     * has a parent.
     * 
     * @return true if the system of the selected element has a parent representation
     */

    protected boolean calculateEnabled() {
        List selObj = getSelectedObjects();
        if (selObj.isEmpty())
            return false;

        // Only the first selected object decides enablement; the rest of the selection is ignored.
        Object obj = selObj.get(0);
        if (obj instanceof EditPart) {
            Object o = ((EditPart) obj).getModel();
            //TODO: What should enable the button? 
            //Any element actually could be
            //inside a representation. Maybe design or system
            //or connector should enable this action,
            //Can __Even__ components and ports be in a rep?
            if (o instanceof AcmeElement) {
                AcmeElement elem = (AcmeElement) ((EditPart) obj).getModel();
                AcmeSystem sys = Helper.getAcmeSystem(elem);
                // Enabled only when the system holding the element is itself inside a
                // representation.
                if (sys != null && sys.getParentRepresentation() != null)
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    public void run() {
        // The model of the root edit part is the system the diagram currently shows.
        DiagramEditor editor = (DiagramEditor) getWorkbenchPart();
        EditPart ep = editor.getRootEditPart();
        AcmeElement system = (AcmeElement) ep.getModel();
        AcmeRepresentation rep = system.getParentRepresentation();
        if (rep != null) {
            MultiPageAcmeEditor mp = ASContext.current().getActiveEditor();
            AcmeElement parentSystem = rep.getParent();
            
            // The swap happens only when an active multi-page editor exists; if the representation's
            // parent is not a system, the parent then goes up one more level and is treated as
            // the system to show.
            if(mp!=null)
            //If you encounter a representation first, pop it.
            {
                if(!(parentSystem instanceof AcmeSystem))
                    parentSystem=parentSystem.getParent();
                // The first argument is the system to show, the second the system being left.
                mp.swapDiagramEditor((AcmeSystem) parentSystem, (AcmeSystem) system);
            }
        }

    }

}
