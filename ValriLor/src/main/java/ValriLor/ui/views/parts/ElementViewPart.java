package ValriLor.ui.views.parts;

import ValriLor.core.ASContext;
import ValriLor.ui.views.IElementViewPage;

import peltaZa.AcmeObject;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Composite;

/**
 * A tab of the element view. The page creates the part's composite through createControl,
 * shows it in a tab, hands it every selected element through setInput, puts its contributions on
 * the view's toolbar while its tab is shown, and disposes it with the page. Tabs of the
 * "ValriLor.elementViews" extension point subclass this.
 */
public abstract class ElementViewPart {

    /**
     * The design of the current input; commands of the part run on its command stack.
     */
    protected AcmeDesign _acmeDesign;

    /**
     * Null before createControl and after dispose.
     */
    private Composite _composite;

    /**
     * Creates the part's composite in the page's tab folder. Subclasses call this first, then lay
     * out their widgets in getComposite().
     */
    public void createControl(Composite parent, int style, IElementViewPage page) {
        // The page is not used here; subclasses that need it keep it themselves.
        _composite = new Composite(parent, style);
    }

    /**
     * The part's top control, null before createControl.
     */
    public Composite getComposite() {
        return _composite;
    }

    /**
     * Takes the design of the newly selected object. Subclasses call this and show the object;
     * a null input keeps the previous design.
     */
    public void setInput(AcmeObject o) {
        // Inputs that are neither a design nor an element, null included, leave _acmeDesign
        // unchanged.
        if (o instanceof AcmeDesign)
            _acmeDesign = (AcmeDesign) o;
        else if (o instanceof AcmeElement) {
            _acmeDesign = ((AcmeElement) o).getParentDesign();
            // An element not (yet) placed in a design belongs to the design being edited.
            if (_acmeDesign == null)
                _acmeDesign = ASContext.current().getActiveDesign();
        }
    }

    /**
     * The items the part puts on the element view's toolbar while its tab is shown.
     */
    public abstract IContributionItem[] getContributions();

    /**
     * Whether the part can show the given object.
     */
    public abstract boolean isValidFor(AcmeObject o);

    /**
     * Gives the focus to the part; returns whether it took it.
     */
    public boolean setFocus() {
        // Returns false instead of touching a missing or disposed composite.
        if (_composite == null || _composite.isDisposed())
            return false;
        return _composite.setFocus();
    }

    /**
     * Disposes the part's composite. Subclasses release their own resources, then call this.
     */
    public void dispose() {
        if (_composite != null && !_composite.isDisposed())
            _composite.dispose();
        // After this, getComposite returns null, setFocus returns false, and a second dispose does
        // nothing.
        _composite = null;
        // The part keeps no design after dispose; the next setInput sets it again.
        _acmeDesign = null;
    }
}
