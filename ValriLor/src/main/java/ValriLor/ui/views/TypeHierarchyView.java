/*
 * Shows a tree of model elements with the types they declare or instantiate, each type's non-base
 * supertypes, and a Details node of properties under elements and types. Elements added through
 * open or browseElement go into the _rootTypes list, and that same list object is the viewer's
 * input. ViewContentProvider expands the list into its elements, an element into its types, a type
 * into its supertypes, and a Details node into its property children. ViewLabelProvider names each
 * node. The toolbar's clear action empties the list in place and refreshes the tree.
 */
package ValriLor.ui.views;

import ValriLor.ValriLorPlugin;
import ValriLor.ui.views.providers.AcmeViewContentProvider;
import ValriLor.ui.views.providers.AcmeViewLabelProvider;
import ValriLor.util.ImageManager;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.filters.NoBaseClassesEnumFilter;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.part.ViewPart;

public class TypeHierarchyView extends ViewPart {
    
    /**
     * Created in createPartControl; browseElement and the clear action assume that has already
     * run.
     */
    TreeViewer _viewer;
    
    /**
     * Shared zero-length result, returned by getChildren for any node it does not recognise.
     */
    public static Object[] EMPTY = new Object[0];
    
    /**
     * Every element passed to browseElement is appended here, duplicates included, so browsing the
     * same element twice shows two roots.
     */
    List _rootTypes = new ArrayList();
    
    private Action _eraseContentsAction;
    /**
     * Never changed within this class, so getDetails always builds a Details node here.
     */
    private boolean _showDetails = true;
    
    /**
     * getParent returns null, so the viewer cannot walk from a node back up to its root.
     */
    class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {
        AcmeViewContentProvider _detailProvider = new AcmeViewContentProvider();
        
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }
        
        public void dispose() {
        }
        
        /**
         * The input is the root list, which getChildren turns into an array, so each browsed
         * element becomes a top-level node.
         */
        public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
        }
        
        /**
         * A separate class so getChildren, hasChildren and the label provider can tell a node that
         * only holds the properties of one element apart from model objects.
         */
        class Details {
            List _details;
        }
        
        public ViewContentProvider() {
            // Set once here, so every details list that getDetails builds comes from the provider
            // with properties turned on.
            _detailProvider.setShowProperties(true);
        }
        
        /**
         * Returns null when details are off, which is why callers reserve an extra array slot only
         * when the result is non-null.
         */
        protected Details getDetails(AcmeElement element) {
            Details d = null;
            if (_showDetails) {
                d = new Details();
                // The provider's children are fetched now and wrapped, so a Details node shows a
                // snapshot taken when its parent was expanded.
                d._details = Arrays.asList(_detailProvider.getChildren(element));
            }
            return d;
        }
        
        public Object[] getChildren(Object parentElement) {
            Object[] elements = EMPTY;
        
            if (parentElement instanceof List) {
                return ((ArrayList) parentElement).toArray();
            }
            
            // This is tested before AcmeElement so a type that is also an element shows its
            // supertypes, not its own declared types.
            if (parentElement instanceof AcmeElementType) {
                AcmeElementType type = (AcmeElementType) parentElement;

                // Get super types of the type that are not the abstract base classes
                AcmeEnumeration supers =
                        type.getSuperTypes().enumerate(new NoBaseClassesEnumFilter());
                
                // If there are any details, make room for a
                // Details-placeholder as well
                int dSize = 0;
                Details details = getDetails((AcmeElement) type);
                if (details != null)
                    dSize = 1;
                
                // Return the list of super-types, and any details
                elements = new Object[supers.getSize() + dSize];
                int index = 0;
                while (supers.moreItems()) {
                    AcmeElementType st =
                            (AcmeElementType) supers.getNextItem();
                    elements[index++] = st;
                }
                if (details != null)
                    elements[index] = details;
                return elements;
            }
            
            if (parentElement instanceof AcmeElement) {
                // Return the list of types
                // Get all declared and instantiated type
                AcmeElement element = (AcmeElement) parentElement;
                
                // The instantiated types are appended onto the declared-types enumeration before
                // it is turned into a set.
                AcmeEnumeration types = element.getDeclaredTypes();
                types.concatenate(element.getInstantiatedTypes());
                
                // Get the types as a set
                types = types.castToAcmeSetVector().enumerate();
                
                // If there are any details, make room for a
                // Details-placeholder as well
                int dSize = 0;
                Details d = (Details) getDetails(element);
                if (d != null)
                    dSize = 1;
                
                // Return the list of types, plus the details
                elements = new Object[types.getSize() + dSize];
                int index = 0;
                while (types.moreItems()) {
                    elements[index++] = types.getNextItem();
                }
                if (d != null)
                    elements[index] = d;
                return elements;
            }
            
            // Opening a Details node yields the provider's property objects, which
            // ViewLabelProvider labels by falling back to AcmeViewLabelProvider.
            if (parentElement instanceof Details) {
                elements = ((Details) parentElement)._details.toArray();
            }
            
            return elements;
        }
        
        public Object getParent(Object element) {
            return null;
        }
        
        public boolean hasChildren(Object element) {
            if (element instanceof AcmeElementType) {
                // Only show super types for element types
                
                // No children when there are no super types and no details
                if (((AcmeElementType) element).getSuperTypes().getSize() == 0) {
                    // This test uses the unfiltered supertype count, while getChildren uses the
                    // filtered enumeration.
                    if ((getDetails((AcmeElement) element) == null
                            || getDetails((AcmeElement) element)._details.isEmpty()))
                        return false;
                }
                return true;
            }
            
            if (element instanceof AcmeElement) {
                // No children when there are no types and no details
                AcmeElement e = (AcmeElement) element;
                
                if (e.getDeclaredTypes().getSize() <= 0
                        && e.getInstantiatedTypes().getSize() <= 0) {
                    if ((getDetails((AcmeElement) element) == null
                            || getDetails((AcmeElement) element)._details.isEmpty()))
                        return false;
                }
                return true;
            }
            
            // Always expandable, even if its list is empty; the parent checks above are what hide
            // empty details.
            if (element instanceof Details)
                return true;
            
            return false;
        }
    }
    
    /**
     * _view is stored but not read by the methods below.
     */
    static class ViewLabelProvider extends LabelProvider {
        AcmeViewLabelProvider _labelProvider;
        final TypeHierarchyView _view;
        
        ViewLabelProvider(TypeHierarchyView view) {
            _view = view;
            _labelProvider = new AcmeViewLabelProvider();
        }
        
        public String getText(Object element) {
            String name = "";
            if (element instanceof AcmeElementType) {
                AcmeElementType type = (AcmeElementType) element;
                name = type.getTypeName();
                // Types defined inside a family get a suffix, e.g. "Pipe (defined in Family
                // Flow)". The AcmeElementType branch comes first because a type can also be an
                // element.
                if (type instanceof AcmeElement && ((AcmeElement) type).getParent() != null) {
                    name += " (defined in Family ";
                    name += ((AcmeElement) type).getParent().getName() + ")";
                }
            } else if (element instanceof AcmeElement) {
                name = ((AcmeElement) element).getName();
            } else if (element instanceof ViewContentProvider.Details) {
                name = "Details";
            } else {
                // Reached for the property rows inside Details nodes and for anything else not
                // matched above.
                name = _labelProvider.getText(element);
            }
            return name;
        }
        
        public Image getImage(Object element) {
            return ImageManager.getSmallImageByType(element);
        }
        
    }
    
    public void createPartControl(Composite parent) {
        _viewer = new TreeViewer(parent);
        _viewer.setContentProvider(new ViewContentProvider());
        _viewer.setLabelProvider(new ViewLabelProvider(this));
        
        // Must come before fillActions, which adds the action field to the toolbar and would
        // otherwise add null.
        makeActions();
        fillActions();
    }
    
    private void fillActions() {
        IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
        mgr.add(_eraseContentsAction);
    }
    
    private void makeActions() {
        _eraseContentsAction = new Action() {
            public void run() {
                // Clears the list in place, which is still the viewer input, so a refresh is
                // enough to empty the tree.
                TypeHierarchyView.this._rootTypes.clear();
                TypeHierarchyView.this._viewer.refresh();
            }
        };
        
        _eraseContentsAction.setText("Clear view");
        _eraseContentsAction.setToolTipText("Clears all the types from the view");
        _eraseContentsAction.setImageDescriptor(ImageManager.getImageDescriptor("ID_CLEAR"));
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
     */
    public void setFocus() {}
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.part.ViewPart#init(org.eclipse.ui.IViewSite)
     */
    public void init(IViewSite site) throws PartInitException {
        super.init(site);
    }
    
    /**
     * A null element is ignored. Otherwise the list is reset as input so the tree rebuilds with
     * the new root.
     */
    public void browseElement(AcmeElement element) {
        if (element != null) {
            _rootTypes.add(element);
            _viewer.setInput(_rootTypes);
            // Refreshes the view's action bars after the roots change.
            getViewSite().getActionBars().updateActionBars();
        }
    }
    
    /**
     * Raises the ValriLor perspective in the window, shows this view, and adds the element to
     * its roots. On failure the trace is printed and nothing is added.
     */
    public static void open(AcmeElement element, IWorkbenchWindow window) {
        // get the workbench
        IWorkbench workbench = ValriLorPlugin.getDefault().getWorkbench();
        
        // first we make sure that the correct perspective is raised
        // this perspective should have the view included by default
        try {
            // PartInitException from showView extends WorkbenchException, so one catch covers
            // failures from either call. The cast assumes this view id opens this class.
            IWorkbenchPage page = workbench.showPerspective("ValriLor", window);
            TypeHierarchyView part =
                    (TypeHierarchyView) page.showView("ValriLor.ui.views.TypeHierarchyView");
            part.browseElement(element);
        } catch (WorkbenchException e) {
            e.printStackTrace();
        }
    }
}
